// Stand-in of the host (Forge 1.7.10): only what the mod calls.
package cpw.mods.fml.common.gameevent

import cpw.mods.fml.common.eventhandler.Event
import net.minecraft.entity.player.EntityPlayer

open class PlayerEvent(val player: EntityPlayer) : Event() {
    class PlayerLoggedInEvent(player: EntityPlayer) : PlayerEvent(player)
    class PlayerLoggedOutEvent(player: EntityPlayer) : PlayerEvent(player)
}

/**
 * Has phase only; FML's TickEvent also carries type and side.
 */
open class TickEvent(val phase: Phase) : Event() {
    enum class Phase { START, END }

    class ServerTickEvent(phase: Phase) : TickEvent(phase)
}
