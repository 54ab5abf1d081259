/*
 * Entry point for the mod. During pre-initialization it first registers the network packets and
 * then passes the event to the proxy for the current side. The companion holds the mod id, the
 * display name and a shared logger named after the id.
 */
package org.daltanix.twofactor

import cpw.mods.fml.common.Mod
import cpw.mods.fml.common.SidedProxy
import cpw.mods.fml.common.event.FMLPreInitializationEvent
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.daltanix.twofactor.network.PacketDispatcher
import org.daltanix.twofactor.proxy.CommonProxy

@Mod(
    modid = DfTwoFactor.MOD_ID,
    name = DfTwoFactor.MOD_NAME,
    useMetadata = true,
)
class DfTwoFactor {
    @Mod.EventHandler
    fun preInit(event: FMLPreInitializationEvent) {
        PacketDispatcher.registerPackets()
        proxy.preInit(event)
    }

    companion object {
        const val MOD_ID: String = "dftwofactor"
        const val MOD_NAME: String = "Daltanix Two-Factor"

        @JvmField
        val log: Logger = LogManager.getLogger(MOD_ID)

        @SidedProxy(
            clientSide = "org.daltanix.twofactor.proxy.ClientProxy",
            serverSide = "org.daltanix.twofactor.proxy.CommonProxy",
        )
        /**
         * Forge fills this with a ClientProxy or a CommonProxy instance, taken from the class
         * names above, depending on the side. Because it is lateinit, reading it before Forge
         * fills it throws.
         */
        lateinit var proxy: CommonProxy
    }
}
