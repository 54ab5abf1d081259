/*
 * Carries a typed code from client to server, where process passes it with the sending player to
 * Challenges.submit.
 */
package org.daltanix.twofactor.network

import cpw.mods.fml.relauncher.Side
import net.minecraft.entity.player.EntityPlayer
import net.minecraft.entity.player.EntityPlayerMP
import net.minecraft.network.PacketBuffer
import org.daltanix.twofactor.server.Challenges

/**
 * Submitting a code to the server.
 */
class SubmitCodeMessage(
    var code: String = ""
) : AbstractServerMessage<SubmitCodeMessage>() {
    private companion object {
        const val MAX_CODE = 16
    }

    /**
     * The read passes MAX_CODE, which is 16, as its limit.
     */
    override fun read(buf: PacketBuffer) {
        code = buf.func_150789_c(MAX_CODE)
    }

    override fun write(buf: PacketBuffer) {
        buf.func_150785_a(code)
    }

    override fun process(player: EntityPlayer, side: Side) {
        // The cast relies on process running only after onMessage has accepted the server side.
        Challenges.submit(player as EntityPlayerMP, code)
    }
}
