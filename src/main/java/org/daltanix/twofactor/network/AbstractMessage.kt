/*
 * Combines an FML message with its own handler: fromBytes and toBytes wrap the Netty buffer and
 * hand it to the subclass's read and write, and onMessage checks the receiving side before calling
 * process with the player.
 */
package org.daltanix.twofactor.network

import cpw.mods.fml.common.network.simpleimpl.IMessage
import cpw.mods.fml.common.network.simpleimpl.IMessageHandler
import cpw.mods.fml.common.network.simpleimpl.MessageContext
import cpw.mods.fml.relauncher.Side
import io.netty.buffer.ByteBuf
import net.minecraft.entity.player.EntityPlayer
import net.minecraft.network.PacketBuffer
import org.daltanix.twofactor.DfTwoFactor

abstract class AbstractMessage<T : AbstractMessage<T>> : IMessage, IMessageHandler<T, IMessage> {
    protected abstract fun read(buf: PacketBuffer)
    protected abstract fun write(buf: PacketBuffer)
    abstract fun process(player: EntityPlayer, side: Side)

    protected open fun isValidOnSide(side: Side) = true

    override fun fromBytes(buf: ByteBuf) = read(PacketBuffer(buf))
    override fun toBytes(buf: ByteBuf) = write(PacketBuffer(buf))

    /**
     * Works on the decoded message rather than this, because the handler instance is separate from
     * it. A side mismatch or a missing player ends silently, and no reply is ever sent.
     */
    override fun onMessage(message: T, ctx: MessageContext): IMessage? {
        if (!message.isValidOnSide(ctx.side)) {
            DfTwoFactor.log.warn("Dropping {} received on wrong side {}", message::class.java.simpleName, ctx.side)
            return null
        }
        val player = DfTwoFactor.proxy.getPlayerEntity(ctx) ?: return null
        message.process(player, ctx.side)
        return null // no response in this implementation
    }
}
