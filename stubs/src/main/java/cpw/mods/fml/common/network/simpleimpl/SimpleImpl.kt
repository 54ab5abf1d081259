// Stand-in of the host (Forge 1.7.10): only what the mod calls. Messages travel as bytes: the
// discriminator, then the message's own toBytes.
package cpw.mods.fml.common.network.simpleimpl

import cpw.mods.fml.relauncher.Side
import io.netty.buffer.ByteBuf
import io.netty.buffer.ByteBufUtil
import io.netty.buffer.Unpooled
import net.minecraft.client.Minecraft
import net.minecraft.entity.player.EntityPlayerMP
import net.minecraft.network.NetHandlerPlayServer
import net.minecraft.network.play.client.C17PacketCustomPayload

interface IMessage {
    fun fromBytes(buf: ByteBuf)
    fun toBytes(buf: ByteBuf)
}

interface IMessageHandler<REQ : IMessage, REPLY : IMessage> {
    fun onMessage(message: REQ, ctx: MessageContext): REPLY?
}

class MessageContext(val side: Side, private val handler: NetHandlerPlayServer?) {
    /** Only a server-side context has one, as in Forge, where reading it elsewhere fails. */
    val serverHandler: NetHandlerPlayServer
        get() = handler as NetHandlerPlayServer
}

class SimpleNetworkWrapper(private val name: String) {
    private val handlers = HashMap<Int, Pair<Class<out IMessage>, IMessageHandler<IMessage, *>>>()
    private val ids = HashMap<Class<*>, Int>()

    @Suppress("UNCHECKED_CAST")
    fun <REQ : IMessage, REPLY : IMessage> registerMessage(
        handler: Class<out IMessageHandler<REQ, REPLY>>, type: Class<REQ>, discriminator: Int, side: Side
    ) {
        handlers[discriminator] = type to handler.getDeclaredConstructor().newInstance() as IMessageHandler<IMessage, *>
        ids[type] = discriminator
    }

    /** Reaches the client only while it is that player's. */
    fun sendTo(message: IMessage, player: EntityPlayerMP) {
        if (Minecraft.func_71410_x().field_71439_g === player) receive(encode(message), MessageContext(Side.CLIENT, null))
    }

    /** Goes inbound through the client player's connection on the server, through whatever its pipeline holds. */
    fun sendToServer(message: IMessage) {
        val player = Minecraft.func_71410_x().field_71439_g as EntityPlayerMP
        player.field_71135_a.field_147371_a.channel().pipeline().fireChannelRead(C17PacketCustomPayload(name, encode(message)))
    }

    fun receive(bytes: ByteArray, ctx: MessageContext) {
        val buf = Unpooled.wrappedBuffer(bytes)
        val (type, handler) = handlers[buf.readByte().toInt()] ?: return
        val message = type.getDeclaredConstructor().newInstance()
        message.fromBytes(buf)
        handler.onMessage(message, ctx)
    }

    private fun encode(message: IMessage): ByteArray {
        val buf = Unpooled.buffer().writeByte(ids.getValue(message.javaClass))
        message.toBytes(buf)
        return ByteBufUtil.getBytes(buf)
    }
}
