/*
 * Base for server-to-client messages; onMessage drops them unless received client-side.
 */
package org.daltanix.twofactor.network

import cpw.mods.fml.relauncher.Side

abstract class AbstractClientMessage<T : AbstractMessage<T>> : AbstractMessage<T>() {
    override fun isValidOnSide(side: Side) = side.isClient
}
