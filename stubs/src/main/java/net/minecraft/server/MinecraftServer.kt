// Stand-in of the host (Minecraft 1.7.10 server): only what the mod calls.
package net.minecraft.server

import net.minecraft.server.management.ServerConfigurationManager

class MinecraftServer {
    private val manager = ServerConfigurationManager()

    fun func_71203_ab() = manager
}
