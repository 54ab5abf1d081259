// Stand-in of the host (Minecraft 1.7.10): only what the mod calls.
package net.minecraft.entity

import java.util.UUID

open class Entity(private val uuid: UUID) {
    fun func_110124_au() = uuid
}

open class EntityLivingBase(uuid: UUID) : Entity(uuid)
