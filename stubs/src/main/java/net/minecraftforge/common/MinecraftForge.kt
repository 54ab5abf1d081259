// Stand-in of the host (Forge 1.7.10): only what the mod calls.
package net.minecraftforge.common

import cpw.mods.fml.common.eventhandler.EventBus

object MinecraftForge {
    @JvmField val EVENT_BUS = EventBus()
}
