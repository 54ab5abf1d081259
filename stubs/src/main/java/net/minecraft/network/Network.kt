// Stand-in of the host (Minecraft 1.7.10 server): only what the mod calls.
package net.minecraft.network

import cpw.mods.fml.common.network.NetworkRegistry
import cpw.mods.fml.common.network.simpleimpl.MessageContext
import cpw.mods.fml.relauncher.Side
import io.netty.buffer.ByteBuf
import io.netty.channel.Channel
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.channel.embedded.EmbeddedChannel
import java.io.IOException
import java.net.SocketAddress
import java.nio.charset.StandardCharsets
import net.minecraft.entity.player.EntityPlayerMP
import net.minecraft.network.play.client.C17PacketCustomPayload

class NetHandlerPlayServer(@JvmField val field_147369_b: EntityPlayerMP, @JvmField val field_147371_a: NetworkManager) {
    /** The first kick's reason; the server disconnects the player on its next tick. */
    var kickReason: String? = null
        private set

    init {
        field_147369_b.field_71135_a = this
        field_147371_a.netHandler = this
    }

    /**
     * Only records the reason; the game's method also sends a disconnect packet and stops reading
     * the connection.
     */
    fun func_147360_c(reason: String) {
        if (kickReason == null) kickReason = reason
    }
}

/** A player's connection: its pipeline ends in the host's handler, which dispatches channel payloads. */
class NetworkManager(private val address: SocketAddress) {
    lateinit var netHandler: NetHandlerPlayServer
    private val channel = EmbeddedChannel()

    init {
        channel.pipeline().addLast("fml:packet_handler", object : ChannelInboundHandlerAdapter() {
            override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
                if (msg is C17PacketCustomPayload) {
                    NetworkRegistry.INSTANCE.channels[msg.func_149559_c()]?.receive(msg.data, MessageContext(Side.SERVER, netHandler))
                }
            }
        })
    }

    fun channel(): Channel = channel
    fun func_74430_c() = address
}

class PacketBuffer(private val buf: ByteBuf) {
    fun readInt() = buf.readInt()
    fun writeInt(value: Int): ByteBuf = buf.writeInt(value)

    /** Writes a VarInt byte length, then the UTF-8 bytes. */
    fun func_150785_a(value: String) {
        val bytes = value.toByteArray(StandardCharsets.UTF_8)
        var length = bytes.size
        while (length and 0x7F.inv() != 0) {
            buf.writeByte(length and 0x7F or 0x80)
            length = length ushr 7
        }
        buf.writeByte(length)
        buf.writeBytes(bytes)
    }

    @Throws(IOException::class)
    fun func_150789_c(max: Int): String {
        var length = 0
        var shift = 0
        do {
            val b = buf.readByte().toInt()
            length = length or (b and 0x7F shl shift)
            shift += 7
        } while (b and 0x80 != 0)
        val value = buf.readCharSequence(length, StandardCharsets.UTF_8).toString()
        // Checks only the decoded length; the game's method also throws IOException when the byte
        // length is negative or above four times max.
        if (value.length > max) throw IOException("String of ${value.length} characters is longer than $max")
        return value
    }
}
