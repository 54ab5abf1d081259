/*
 * Owns the mod's single FML channel, registers every message type on it, and sends messages either
 * to one player or to the server.
 */
package org.daltanix.twofactor.network

import cpw.mods.fml.common.network.NetworkRegistry
import cpw.mods.fml.common.network.simpleimpl.IMessage
import cpw.mods.fml.common.network.simpleimpl.SimpleNetworkWrapper
import cpw.mods.fml.relauncher.Side
import net.minecraft.entity.player.EntityPlayerMP

object PacketDispatcher {
    const val CHANNEL = "dftwofactor"

    /**
     * Discriminators come from registration order, so both sides must register the same types in
     * the same order.
     */
    private var nextId = 0
    private val channel: SimpleNetworkWrapper = NetworkRegistry.INSTANCE.newSimpleChannel(CHANNEL)

    fun registerPackets() {
        register(OpenCodeScreenMessage::class.java)
        register(CodeResultMessage::class.java)
        register(CloseCodeScreenMessage::class.java)
        register(SubmitCodeMessage::class.java)
    }

    private fun <T : AbstractMessage<T>> register(type: Class<T>) {
        // Subclasses of AbstractServerMessage are handled on the server; all others, including the
        // client messages, are handled on the client.
        val side = if (AbstractServerMessage::class.java.isAssignableFrom(type))
            Side.SERVER
        else
            Side.CLIENT
        channel.registerMessage(type, type, nextId++, side)
    }

    fun sendTo(message: IMessage, player: EntityPlayerMP) = channel.sendTo(message, player)
    fun sendToServer(message: IMessage) = channel.sendToServer(message)
}
