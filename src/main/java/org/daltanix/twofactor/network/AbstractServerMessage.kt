/*
 * Base for client-to-server messages; onMessage drops them unless received server-side.
 */
package org.daltanix.twofactor.network

import cpw.mods.fml.relauncher.Side

abstract class AbstractServerMessage<T : AbstractMessage<T>> : AbstractMessage<T>() {
    override fun isValidOnSide(side: Side) = side.isServer
}
