// Stand-in of the host (Forge 1.7.10): only what the mod calls.
package net.minecraftforge.event.entity.living

import cpw.mods.fml.common.eventhandler.Event
import net.minecraft.entity.EntityLivingBase

class LivingAttackEvent(val entityLiving: EntityLivingBase) : Event()
