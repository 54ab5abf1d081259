// Stand-in of the host (Minecraft 1.7.10): only what the mod calls.
package net.minecraft.entity.player

import java.util.UUID
import net.minecraft.entity.EntityLivingBase
import net.minecraft.network.NetHandlerPlayServer

open class EntityPlayer(private val name: String, uuid: UUID) : EntityLivingBase(uuid) {
    fun func_70005_c_() = name
}

class EntityPlayerMP(name: String, uuid: UUID) : EntityPlayer(name, uuid) {
    /** Set by the NetHandlerPlayServer made for this player. */
    lateinit var field_71135_a: NetHandlerPlayServer
}
