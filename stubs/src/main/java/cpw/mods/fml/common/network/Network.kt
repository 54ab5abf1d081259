// Stand-in of the host (Forge 1.7.10): only what the mod calls.
package cpw.mods.fml.common.network

import cpw.mods.fml.common.eventhandler.Event
import cpw.mods.fml.common.network.simpleimpl.SimpleNetworkWrapper

open class FMLNetworkEvent : Event() {
    class ClientDisconnectionFromServerEvent : FMLNetworkEvent()
}

enum class NetworkRegistry {
    INSTANCE;

    val channels = HashMap<String, SimpleNetworkWrapper>()

    fun newSimpleChannel(name: String) = SimpleNetworkWrapper(name).also { channels[name] = it }
}
