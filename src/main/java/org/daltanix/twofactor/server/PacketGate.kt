package org.daltanix.twofactor.server

import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import net.minecraft.entity.player.EntityPlayerMP
import net.minecraft.network.play.client.C00PacketKeepAlive
import net.minecraft.network.play.client.C17PacketCustomPayload
import org.daltanix.twofactor.network.PacketDispatcher
import java.util.NoSuchElementException

/**
 * While a player is awaiting authentication, blocks every inbound packet except
 * keep-alives and custom payloads on the twofactor channel.
 *
 * Everything else, be it movement, actions, chat, clicks, is dropped before the
 * packet handler ever sees it.
 */
class PacketGate : ChannelInboundHandlerAdapter() {

    override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
        // Only keep-alives and the mod's own channel are passed on; anything else is discarded.
        if (msg is C00PacketKeepAlive ||
            msg is C17PacketCustomPayload && msg.func_149559_c() == PacketDispatcher.CHANNEL
        ) {
            ctx.fireChannelRead(msg)
        }
    }

    companion object {
        private const val NAME = "dftwofactor:gate"

        fun install(player: EntityPlayerMP) {
            val pipeline = player.field_71135_a.field_147371_a.channel().pipeline()
            // Netty rejects a second handler under the same name, so repeated installs return here
            // instead of throwing.
            if (pipeline.get(NAME) != null) return
            // The gate must sit in front of whichever packet handler this pipeline has, so blocked
            // packets are dropped before any handler sees them.
            val anchor = if (pipeline.get("fml:packet_handler") != null) "fml:packet_handler" else "packet_handler"
            pipeline.addBefore(anchor, NAME, PacketGate())
        }

        fun remove(player: EntityPlayerMP) {
            val pipeline = player.field_71135_a.field_147371_a.channel().pipeline()
            try {
                // Netty throws NoSuchElementException for an absent name, so removing twice is
                // harmless.
                pipeline.remove(NAME)
            } catch (e: NoSuchElementException) {
                // gate is not installed; nothing to remove
            }
        }
    }
}
