// Stand-in of the host's part in a start (FML's loader, the integrated server's ticks, the client's
// screen and keys): one player in one process, as a client with its integrated server runs the mod.
package stubs

import cpw.mods.fml.common.FMLCommonHandler
import cpw.mods.fml.common.Mod
import cpw.mods.fml.common.SidedProxy
import cpw.mods.fml.common.event.FMLPreInitializationEvent
import cpw.mods.fml.common.gameevent.PlayerEvent
import cpw.mods.fml.common.gameevent.TickEvent
import cpw.mods.fml.common.network.FMLNetworkEvent
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.Gui
import net.minecraft.entity.player.EntityPlayerMP
import net.minecraft.network.NetHandlerPlayServer
import net.minecraft.network.NetworkManager
import org.lwjgl.input.Keyboard

/** Arguments: the mod class, then the player's name and UUID. Each line read is typed, `<` as Backspace. */
object Launcher {
    private val mc = Minecraft.func_71410_x()
    private val bus = FMLCommonHandler.instance().bus()
    private val players = FMLCommonHandler.instance().minecraftServerInstance.func_71203_ab().field_72404_b

    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("log4j2.loggerContextFactory", "org.apache.logging.log4j.simple.SimpleLoggerContextFactory")
        System.setProperty("org.apache.logging.log4j.simplelog.level", "WARN")
        load(args[0], File("."))
        val player = join(args[1], UUID.fromString(args[2]))
        val lines = LinkedBlockingQueue<String>()
        val ended = AtomicBoolean()
        thread(isDaemon = true) {
            generateSequence(::readLine).forEach(lines::add)
            ended.set(true)
        }
        var shown = ""
        while (!ended.get() || lines.isNotEmpty()) {
            lines.poll()?.let(::type)
            tick()
            val text = screenText()
            if (text != shown) println(text.ifEmpty { "[no screen]" } + "\n")
            shown = text
            if (player !in players) {
                println("Kicked: " + player.field_71135_a.kickReason)
                break
            }
            Thread.sleep(50)
        }
        exitProcess(0)
    }

    /** As FML: puts a new clientSide proxy in the @SidedProxy field, then calls the @Mod.EventHandler methods. */
    fun load(modClass: String, dir: File) {
        val type = Class.forName(modClass)
        val instance = type.getDeclaredConstructor().newInstance()
        for (field in type.declaredFields) {
            val proxy = field.getAnnotation(SidedProxy::class.java) ?: continue
            field.set(null, Class.forName(proxy.clientSide).getDeclaredConstructor().newInstance())
        }
        val event = FMLPreInitializationEvent(File(dir, "config/${type.getAnnotation(Mod::class.java).modid}.cfg"))
        for (method in type.methods) {
            if (method.isAnnotationPresent(Mod.EventHandler::class.java)) method.invoke(instance, event)
        }
    }

    /** A player with a connection from this machine, not yet joined. */
    fun connect(name: String, uuid: UUID): EntityPlayerMP {
        val player = EntityPlayerMP(name, uuid)
        NetHandlerPlayServer(player, NetworkManager(InetSocketAddress(InetAddress.getLoopbackAddress(), 50000)))
        return player
    }

    fun join(name: String, uuid: UUID): EntityPlayerMP {
        val player = connect(name, uuid)
        players.add(player)
        mc.field_71441_e = Any()
        mc.field_71439_g = player
        bus.post(PlayerEvent.PlayerLoggedInEvent(player))
        return player
    }

    /** Kicked players leave first, as the game drops them on the tick after the kick. */
    fun tick() {
        for (player in players.filterIsInstance<EntityPlayerMP>()) {
            if (player.field_71135_a.kickReason == null) continue
            players.remove(player)
            bus.post(PlayerEvent.PlayerLoggedOutEvent(player))
            if (mc.field_71439_g === player) {
                bus.post(FMLNetworkEvent.ClientDisconnectionFromServerEvent())
                mc.field_71441_e = null
            }
        }
        bus.post(TickEvent.ServerTickEvent(TickEvent.Phase.START))
        bus.post(TickEvent.ServerTickEvent(TickEvent.Phase.END))
    }

    fun type(line: String) {
        for (c in line) {
            mc.field_71462_r?.func_73869_a(if (c == '<') '\b' else c, if (c == '<') Keyboard.KEY_BACK else 0)
        }
    }

    /** The text the open screen draws, a line per row, left to right; empty without a screen. */
    fun screenText(): String {
        val screen = mc.field_71462_r ?: return ""
        Gui.drawn.clear()
        screen.func_73863_a(0, 0, 0f)
        return Gui.drawn.sortedWith(compareBy({ it.first }, { it.second })).groupBy { it.first }.values
            .joinToString("\n") { row -> row.joinToString(" ") { it.third } }
    }
}
