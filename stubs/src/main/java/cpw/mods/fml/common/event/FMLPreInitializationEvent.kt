// Stand-in of the host (Forge 1.7.10): only what the mod calls.
package cpw.mods.fml.common.event

import java.io.File

class FMLPreInitializationEvent(val suggestedConfigurationFile: File)
