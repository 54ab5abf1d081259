/*
 * Runs the whole mod in one process: the Launcher joins players, ticks the server and types on the
 * client screen, while the mod asks a local Website server, started in start with the accounts
 * file, about each joining player. All tests share the companion's temp directory, config file,
 * client and website, so the open screen and the website's counts carry from one test to the next.
 * The first test is ordered ahead of the rest because it checks the config as the mod first wrote
 * it, before configure rewrites baseUrl and token and reruns preInit. Helpers wait by ticking
 * until a condition holds, and fail after five seconds.
 */
package org.daltanix.twofactor

import com.sun.net.httpserver.HttpServer
import cpw.mods.fml.common.FMLCommonHandler
import cpw.mods.fml.common.event.FMLPreInitializationEvent
import cpw.mods.fml.common.gameevent.PlayerEvent
import cpw.mods.fml.common.network.FMLNetworkEvent
import dev.samstevens.totp.code.DefaultCodeGenerator
import java.io.File
import java.net.ServerSocket
import java.util.UUID
import kotlin.io.path.createTempDirectory
import net.minecraft.client.Minecraft
import net.minecraft.client.gui.GuiScreen
import net.minecraft.entity.player.EntityPlayerMP
import net.minecraftforge.common.MinecraftForge
import net.minecraftforge.event.entity.living.LivingAttackEvent
import org.daltanix.twofactor.client.CodeScreen
import org.daltanix.twofactor.network.CloseCodeScreenMessage
import org.daltanix.twofactor.network.PacketDispatcher
import org.daltanix.twofactor.network.SubmitCodeMessage
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestMethodOrder
import stubs.Launcher
import stubs.Website

/**
 * The mod as the launcher loads it, against the website's stand-in. Players listed as UUID(1, n) have
 * a TOTP secret, UUID(2, n) have 2FA required but not set up; others are not listed.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class JobsTest {
    companion object {
        private const val TOKEN = "test-token"
        /**
         * Written for every UUID(1, n) in the accounts file and fed to currentCode, so the code
         * made here is the one the website checks against.
         */
        private const val SECRET = "JBFHX9CSUMMI2IFV"
        private const val TRY_LATER = "Не удалось проверить вход. Попробуйте позже."
        private const val TOO_MANY = "Слишком много неверных кодов. Попробуйте позже."
        private val dir = createTempDirectory("dftwofactor").toFile()
        private val config = File(dir, "config/dftwofactor.cfg")
        private val mc = Minecraft.func_71410_x()
        private lateinit var website: HttpServer

        @BeforeAll
        @JvmStatic
        fun start() {
            val accounts = File(dir, "accounts.properties")
            // For each n from 1 to 9 this writes two lines, UUID(1, n) with the secret and UUID(2,
            // n) with nothing after '='. The tests below each pick a different n, so wrong codes
            // the website counts for one test's player do not reach another's.
            accounts.writeText((1L..9L).joinToString("") { "${UUID(1, it)}=$SECRET\n${UUID(2, it)}=\n" })
            // The port actually bound is read back through website.address.port in configure.
            website = Website.start(0, TOKEN, accounts, 10)
            // Builds the mod and runs its pre-init with dir/config/dftwofactor.cfg, the path
            // config points at, so the first test can read what the mod wrote there.
            Launcher.load("org.daltanix.twofactor.DfTwoFactor", dir)
        }

        /** As a restart with these settings would do. */
        private fun configure(baseUrl: String = "http://localhost:${website.address.port}") {
            // Both replacements need the lines the mod wrote at start; a file without them is
            // written back unchanged. The default points at the website, and a caller may pass
            // another base URL to make the backend unreachable.
            config.writeText(config.readText().replace(Regex("S:baseUrl=.*"), "S:baseUrl=$baseUrl")
                .replace(Regex("S:token=.*"), "S:token=$TOKEN"))
            // Rerunning pre-init on the proxy the launcher placed is what makes the rewritten file
            // take effect.
            DfTwoFactor.proxy.preInit(FMLPreInitializationEvent(config))
        }

        /**
         * Every join also becomes the client's player, so the client screen and sendTo follow the
         * most recent join.
         */
        private fun join(uuid: UUID) = Launcher.join("Player", uuid)

        private fun tickUntil(condition: () -> Boolean) {
            // The condition is checked before each tick, so one that already holds returns at once
            // without ticking.
            val deadline = System.currentTimeMillis() + 5000
            while (!condition()) {
                assertTrue(System.currentTimeMillis() < deadline, "timed out")
                Launcher.tick()
                Thread.sleep(5)
            }
        }

        /**
         * True when some handler cancelled the attack, which is how these tests tell a protected
         * player from a free one.
         */
        private fun attacked(player: EntityPlayerMP) = MinecraftForge.EVENT_BUS.post(LivingAttackEvent(player))

        private fun gated(player: EntityPlayerMP) =
            player.field_71135_a.field_147371_a.channel().pipeline().get("dftwofactor:gate") != null

        /**
         * Waits until the player has been kicked, lets the launcher drop it on the following tick,
         * and returns the first reason given.
         */
        private fun kickReason(player: EntityPlayerMP): String? {
            tickUntil { player.field_71135_a.kickReason != null }
            Launcher.tick() // the player leaves
            return player.field_71135_a.kickReason
        }

        private fun challenged(uuid: UUID): EntityPlayerMP {
            configure()
            val before = mc.field_71462_r
            val player = join(uuid)
            // The identity check against the screen before joining keeps a CodeScreen left over
            // from an earlier test from counting as this player's challenge.
            tickUntil { mc.field_71462_r is CodeScreen && mc.field_71462_r !== before }
            return player
        }

        /**
         * Counts 30-second steps since the epoch; at 95000 ms that is step 3, the same step the
         * website computes from the same clock.
         */
        private fun currentCode() = DefaultCodeGenerator().generate(SECRET, System.currentTimeMillis() / 30000)
    }

    @Test
    @Order(1)
    fun startWritesSettingsAndGatesOnlyOnceTheyAreSet() {
        val written = config.readLines()
        for (setting in listOf("S:baseUrl=", "S:token=", "I:timeoutSeconds=5", "# HTTP connect/read timeout.")) {
            assertTrue(written.any { it.trim() == setting }, setting)
        }
        // Before configure sets baseUrl and token, a joining player is neither protected nor
        // gated.
        val free = join(UUID.randomUUID())
        assertFalse(attacked(free))
        assertFalse(gated(free))

        configure()
        // After configure, a player the website has not yet answered for is protected and gated.
        val held = join(UUID.randomUUID())
        assertTrue(attacked(held))
        assertTrue(gated(held))
    }

    @Test
    fun joiningPlayerIsHeldUntilTheWebsiteAnswers() {
        configure()
        // A random UUID is not in the accounts file; it stays held only until the website's answer
        // arrives.
        val free = join(UUID.randomUUID())
        assertTrue(attacked(free))
        tickUntil { !gated(free) }
        assertFalse(attacked(free))

        // Leaving and joining again before the answer: the first login's answer is not the second's.
        val left = join(free.func_110124_au())
        // The pause gives the first login's request time to be under way before that player logs
        // out.
        Thread.sleep(300)
        FMLCommonHandler.instance().bus().post(PlayerEvent.PlayerLoggedOutEvent(left))
        val again = join(free.func_110124_au())
        tickUntil { !gated(again) }

        // Listed with an empty secret, so the website reports 2FA as not set up and the player is
        // kicked.
        val setup = join(UUID(2, 2))
        assertEquals("Для входа нужна двухфакторная аутентификация: включите её в личном кабинете на сайте.", kickReason(setup))

        // The socket is closed as soon as its free port is read, so nothing listens there and
        // every request fails.
        configure("http://localhost:" + ServerSocket(0).use { it.localPort })
        assertEquals(TRY_LATER, kickReason(join(UUID.randomUUID())))
    }

    @Test
    fun codeScreenAsksForTheCodeAndSendsIt() {
        challenged(UUID(1, 3))
        assertTrue(Launcher.screenText().endsWith("Попыток: 10"))
        // Opening another screen still leaves a CodeScreen, because the mod replaces the gui in
        // GuiOpenEvent while the challenge is open.
        mc.func_147108_a(GuiScreen())
        assertTrue(mc.field_71462_r is CodeScreen)

        // Five digits are not submitted; the sixth sends the code and the screen shows the digits
        // and the checking line.
        Launcher.type("12345")
        assertFalse(Launcher.screenText().endsWith("Проверяем…"))
        Launcher.type("0")
        assertTrue(Launcher.screenText().endsWith("\n1 2 3 4 5 0\nПроверяем…"))
        tickUntil { Launcher.screenText().endsWith("\nНеверный код. Осталось попыток: 9") }
        assertEquals(3, Launcher.screenText().lines().size, "the cells are cleared")
    }

    @Test
    fun currentCodeReleasesThePlayer() {
        val player = challenged(UUID(1, 4))
        Launcher.type(currentCode())
        // A right code closes the screen, removes the gate and lets attacks through again.
        tickUntil { mc.field_71462_r == null }
        assertFalse(gated(player))
        assertFalse(attacked(player))
    }

    @Test
    fun tooManyWrongCodesKick() {
        val uuid = UUID(1, 7)
        var player = challenged(uuid)
        // Nine wrong codes count the remaining attempts down from 9 to 1; the tenth below kicks.
        for (left in 9 downTo 1) {
            Launcher.type("000000")
            tickUntil { Launcher.screenText().endsWith("Осталось попыток: $left") }
        }
        Launcher.type("000000")
        assertEquals(TOO_MANY, kickReason(player))

        // The website has counted those ten as well and now refuses any code.
        player = challenged(uuid)
        Launcher.type(currentCode())
        assertEquals(TOO_MANY, kickReason(player))
    }

    @Test
    fun leavingDropsTheChallengeAndTheScreen() {
        val player = challenged(UUID(1, 5))
        val bus = FMLCommonHandler.instance().bus()
        bus.post(PlayerEvent.PlayerLoggedOutEvent(player))
        // The gate is still in the pipeline and lets the mod's channel through, so the message
        // reaches the server, but with the challenge gone after logout the player stays gated.
        PacketDispatcher.sendToServer(SubmitCodeMessage(currentCode()))
        repeat(50) {
            Launcher.tick()
            Thread.sleep(20)
        }
        assertTrue(gated(player), "the code was ignored")

        // After the client disconnects, the mod no longer replaces opened screens.
        bus.post(FMLNetworkEvent.ClientDisconnectionFromServerEvent())
        val other = GuiScreen()
        mc.func_147108_a(other)
        assertSame(other, mc.field_71462_r)
    }

    @Test
    fun messageOnTheWrongSideIsDropped() {
        val player = challenged(UUID(1, 6))
        // sendToServer delivers with a server-side context, where this message changes nothing;
        // sendTo delivers with a client-side one, since this player is the client's, and closes
        // the screen.
        PacketDispatcher.sendToServer(CloseCodeScreenMessage())
        assertTrue(mc.field_71462_r is CodeScreen)
        PacketDispatcher.sendTo(CloseCodeScreenMessage(), player)
        assertNull(mc.field_71462_r)
    }
}
