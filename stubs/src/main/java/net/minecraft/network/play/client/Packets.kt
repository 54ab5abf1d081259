// Stand-in of the host (Minecraft 1.7.10): only what the mod calls.
package net.minecraft.network.play.client

class C00PacketKeepAlive

class C17PacketCustomPayload(private val channel: String, val data: ByteArray) {
    fun func_149559_c() = channel
}
