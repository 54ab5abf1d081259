// Stand-in of the host (Forge 1.7.10): only what the mod calls.
package net.minecraftforge.client.event

import cpw.mods.fml.common.eventhandler.Event
import net.minecraft.client.gui.GuiScreen

/** A handler may replace the screen about to open. */
class GuiOpenEvent(var gui: GuiScreen?) : Event()
