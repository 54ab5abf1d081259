// Stand-in of the host (Forge 1.7.10): only what the mod calls.
package cpw.mods.fml.relauncher

enum class Side {
    CLIENT, SERVER;

    val isClient: Boolean
        get() = this == CLIENT
    val isServer: Boolean
        get() = this == SERVER
}
