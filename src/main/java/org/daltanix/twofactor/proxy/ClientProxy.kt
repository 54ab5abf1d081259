/*
 * Client-side proxy that, on top of the common setup, registers CodeScreen on both Forge event
 * buses and passes the screen calls and attempt counts straight to it.
 */
package org.daltanix.twofactor.proxy

import cpw.mods.fml.common.FMLCommonHandler
import cpw.mods.fml.common.event.FMLPreInitializationEvent
import cpw.mods.fml.common.network.simpleimpl.MessageContext
import net.minecraft.client.Minecraft
import net.minecraft.entity.player.EntityPlayer
import net.minecraftforge.common.MinecraftForge
import org.daltanix.twofactor.client.CodeScreen

class ClientProxy : CommonProxy() {

    override fun preInit(event: FMLPreInitializationEvent) {
        super.preInit(event)
        MinecraftForge.EVENT_BUS.register(CodeScreen)
        FMLCommonHandler.instance().bus().register(CodeScreen)
    }

    /**
     * Client-side messages take the player from the Minecraft client instance; server-side ones
     * fall back to the common server-handler lookup.
     */
    override fun getPlayerEntity(ctx: MessageContext): EntityPlayer? =
        if (ctx.side.isClient) Minecraft.func_71410_x().field_71439_g else super.getPlayerEntity(ctx)

    override fun openCodeScreen(attemptsLeft: Int) = CodeScreen.open(attemptsLeft)

    override fun codeRejected(attemptsLeft: Int) = CodeScreen.rejected(attemptsLeft)

    override fun closeCodeScreen() = CodeScreen.close()
}
