// Stand-in of the host (Minecraft 1.7.10 client): only what the mod calls.
package net.minecraft.client

import net.minecraft.client.gui.GuiScreen
import net.minecraft.entity.player.EntityPlayer
import net.minecraftforge.client.event.GuiOpenEvent
import net.minecraftforge.common.MinecraftForge

class Minecraft private constructor() {
    /** The loaded world, or null. */
    @JvmField var field_71441_e: Any? = null
    @JvmField var field_71439_g: EntityPlayer? = null
    /** The screen shown, or null. */
    @JvmField var field_71462_r: GuiScreen? = null

    /** Shows what GuiOpenEvent's gui holds once the event is posted, sized to the window. */
    fun func_147108_a(screen: GuiScreen?) {
        val event = GuiOpenEvent(screen)
        MinecraftForge.EVENT_BUS.post(event)
        field_71462_r = event.gui?.apply {
            field_146294_l = 427
            field_146295_m = 240
        }
    }

    companion object {
        private val instance = Minecraft()

        @JvmStatic
        fun func_71410_x() = instance
    }
}
