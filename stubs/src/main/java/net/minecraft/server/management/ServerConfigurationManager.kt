// Stand-in of the host (Minecraft 1.7.10 server): only what the mod calls.
package net.minecraft.server.management

class ServerConfigurationManager {
    /** The players online. */
    @JvmField val field_72404_b: MutableList<Any> = ArrayList()
}
