// Stand-in of the host (Forge 1.7.10): only what the mod calls.
package cpw.mods.fml.common

import cpw.mods.fml.common.eventhandler.EventBus
import net.minecraft.server.MinecraftServer

annotation class Mod(val modid: String, val name: String = "", val useMetadata: Boolean = false) {
    annotation class EventHandler
}

@Target(AnnotationTarget.FIELD)
annotation class SidedProxy(val clientSide: String, val serverSide: String)

class FMLCommonHandler private constructor() {
    private val bus = EventBus()
    /**
     * Always a server here; in Forge it is null until a server starts.
     */
    val minecraftServerInstance = MinecraftServer()

    fun bus() = bus

    companion object {
        private val instance = FMLCommonHandler()

        @JvmStatic
        fun instance() = instance
    }
}
