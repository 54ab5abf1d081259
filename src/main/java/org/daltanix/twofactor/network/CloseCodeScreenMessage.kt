/*
 * Carries no payload, so read and write are empty. On the client, it asks the proxy to close the
 * code screen.
 */
package org.daltanix.twofactor.network

import cpw.mods.fml.relauncher.Side
import net.minecraft.entity.player.EntityPlayer
import net.minecraft.network.PacketBuffer
import org.daltanix.twofactor.DfTwoFactor

class CloseCodeScreenMessage : AbstractClientMessage<CloseCodeScreenMessage>() {
    override fun read(buf: PacketBuffer) {}
    override fun write(buf: PacketBuffer) {}

    override fun process(player: EntityPlayer, side: Side) {
        DfTwoFactor.proxy.closeCodeScreen()
    }
}
