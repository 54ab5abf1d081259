/*
 * Tells the client to open the code screen and passes the attempt count to the proxy's
 * openCodeScreen.
 */
package org.daltanix.twofactor.network

import cpw.mods.fml.relauncher.Side
import net.minecraft.entity.player.EntityPlayer
import net.minecraft.network.PacketBuffer
import org.daltanix.twofactor.DfTwoFactor

/**
 * Asking client to show its 2FA screen.
 */
class OpenCodeScreenMessage(
    var attemptsLeft: Int = 0
) : AbstractClientMessage<OpenCodeScreenMessage>() {
    /**
     * The default of 0 lets the message be built empty and then filled from this single int.
     */
    override fun read(buf: PacketBuffer) {
        attemptsLeft = buf.readInt()
    }

    override fun write(buf: PacketBuffer) {
        buf.writeInt(attemptsLeft)
    }

    override fun process(player: EntityPlayer, side: Side) {
        DfTwoFactor.proxy.openCodeScreen(attemptsLeft)
    }
}
