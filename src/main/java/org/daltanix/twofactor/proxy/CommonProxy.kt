/*
 * Base proxy: preInit sets up Challenges, and the player comes from the server handler. The three
 * code-screen hooks do nothing, so only the client override shows a screen.
 */
package org.daltanix.twofactor.proxy

import cpw.mods.fml.common.event.FMLPreInitializationEvent
import cpw.mods.fml.common.network.simpleimpl.MessageContext
import net.minecraft.entity.player.EntityPlayer
import org.daltanix.twofactor.server.Challenges

open class CommonProxy {

    open fun preInit(event: FMLPreInitializationEvent) = Challenges.preInit(event)

    open fun getPlayerEntity(ctx: MessageContext): EntityPlayer? = ctx.serverHandler.field_147369_b

    open fun openCodeScreen(attemptsLeft: Int) = Unit

    open fun codeRejected(attemptsLeft: Int) = Unit

    open fun closeCodeScreen() = Unit
}
