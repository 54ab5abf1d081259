/*
 * Holds each logging-in player in a pending state until a backend says whether a TOTP code is
 * needed, then asks for the code and verifies it, kicking on refusal, error or timeout. Backend
 * calls run on a small HTTP thread pool, and their results are queued through MainThread, so the
 * pending map is only touched from event handlers and main-thread tasks. Each async result carries
 * the Pending object it was started for, and is dropped if the map no longer holds that exact
 * object. Pending players cannot take damage.
 */
package org.daltanix.twofactor.server

import cpw.mods.fml.common.FMLCommonHandler
import cpw.mods.fml.common.event.FMLPreInitializationEvent
import cpw.mods.fml.common.eventhandler.SubscribeEvent
import cpw.mods.fml.common.gameevent.PlayerEvent
import cpw.mods.fml.common.gameevent.TickEvent
import java.net.InetSocketAddress
import java.util.HashMap
import java.util.UUID
import java.util.concurrent.Executors
import net.minecraft.entity.player.EntityPlayerMP
import net.minecraftforge.common.MinecraftForge
import net.minecraftforge.common.config.Configuration
import net.minecraftforge.event.entity.living.LivingAttackEvent
import org.daltanix.twofactor.DfTwoFactor
import org.daltanix.twofactor.core.BackendClient
import org.daltanix.twofactor.core.ChallengeState
import org.daltanix.twofactor.network.CloseCodeScreenMessage
import org.daltanix.twofactor.network.CodeResultMessage
import org.daltanix.twofactor.network.OpenCodeScreenMessage
import org.daltanix.twofactor.network.PacketDispatcher

object Challenges {

    /**
     * Wrong codes allowed per challenge; also the count sent when the code screen first opens.
     */
    private const val MAX_ATTEMPTS = 10
    /**
     * 5 × 60 × 1000 = 300000 ms, counted from when the backend answers REQUIRED, not from login.
     */
    private const val ANSWER_MILLIS = 5 * 60 * 1000L

    private const val SETUP_REQUIRED =
        "Для входа нужна двухфакторная аутентификация: включите её в личном кабинете на сайте."
    private const val TOO_MANY = "Слишком много неверных кодов. Попробуйте позже."
    private const val TIMED_OUT = "Время на ввод кода истекло."
    private const val TRY_LATER = "Не удалось проверить вход. Попробуйте позже."

    /**
     * Keyed by player UUID; a null state means the backend check is still running, a non-null
     * state means a code is awaited.
     */
    private val pending = HashMap<UUID, Pending>()

    /**
     * Daemon threads so blocking backend calls never stall the server tick and do not keep the JVM
     * alive.
     */
    private val http = Executors.newFixedThreadPool(2) { task ->
        Thread(task, "dftwofactor-http").apply { isDaemon = true }
    }

    private var client: BackendClient? = null

    /**
     * Counts only END-phase server ticks, driving the expiry scan every 20th one.
     */
    private var ticks = 0

    fun preInit(event: FMLPreInitializationEvent) {
        val config = Configuration(event.suggestedConfigurationFile)
        val baseUrl = config.getString(
            "baseUrl", "backend", "",
            "The website, e.g. https://portal.example (reached over WireGuard via extra_hosts). Empty = off."
        )
        val token = config.getString(
            "token", "backend", "",
            "This server's credential from game.server-tokens."
        )
        // Limited to 1..60 seconds, then turned into milliseconds, e.g. 5 → 5000.
        val timeout = config.getInt(
            "timeoutSeconds", "backend", 5, 1, 60,
            "HTTP connect/read timeout."
        )
        if (config.hasChanged()) config.save()

        // With no backend, none of the handlers nor MainThread get registered, so players log in
        // with no challenge.
        if (baseUrl.isBlank() || token.isBlank()) {
            DfTwoFactor.log.warn("dftwofactor: baseUrl/token not set, in-game 2FA is off")
            return
        }
        client = BackendClient(baseUrl, token, timeout * 1000)
        FMLCommonHandler.instance().bus().register(this)
        FMLCommonHandler.instance().bus().register(MainThread)
        MinecraftForge.EVENT_BUS.register(this)
    }

    @SubscribeEvent
    fun onLogin(event: PlayerEvent.PlayerLoggedInEvent) {
        val player = event.player as? EntityPlayerMP ?: return
        val backend = client ?: return
        val uuid = player.func_110124_au()
        // A fresh object per login, so a late result from an earlier session can never be applied
        // to this one.
        val entry = Pending(null)
        pending[uuid] = entry
        PacketGate.install(player)

        http.execute {
            // runCatching turns network errors into a failed Result instead of killing the worker
            // thread.
            val result = runCatching { backend.check(uuid) }
            MainThread.run { checked(player, entry, result) }
        }
    }

    private fun checked(player: EntityPlayerMP, entry: Pending, result: Result<String>) {
        // A missing or newer entry means the player left or was kicked while the check ran; the
        // result is dropped.
        if (pending[player.func_110124_au()] !== entry) return
        // A failed Result yields null here and lands in the else branch, as does any unexpected
        // status string.
        when (result.getOrNull()) {
            "NOT_REQUIRED" -> release(player)
            "REQUIRED" -> {
                // E.g. answered at t ms gives a deadline of t + 300000 with 10 attempts.
                entry.state = ChallengeState(MAX_ATTEMPTS, System.currentTimeMillis() + ANSWER_MILLIS)
                PacketDispatcher.sendTo(OpenCodeScreenMessage(MAX_ATTEMPTS), player)
            }
            "SETUP_REQUIRED" -> kick(player, SETUP_REQUIRED)
            else -> {
                DfTwoFactor.log.error("2FA check failed for {}: {}", player.func_70005_c_(), result.exceptionOrNull()?.toString() ?: result.getOrNull())
                kick(player, TRY_LATER)
            }
        }
    }

    fun submit(player: EntityPlayerMP, code: String) {
        val entry = pending[player.func_110124_au()] ?: return
        // Null state means no challenge has been issued yet, so codes sent early are ignored.
        val state = entry.state ?: return
        val backend = client ?: return
        // Only one verify per player is in flight; codes sent meanwhile are dropped, not queued.
        if (state.verifying) return
        state.verifying = true

        val uuid = player.func_110124_au()
        // Null when the connection address is not an InetSocketAddress; passed to verify as is.
        val ip = (player.field_71135_a.field_147371_a.func_74430_c() as? InetSocketAddress)?.address?.hostAddress
        http.execute {
            val result = runCatching { backend.verify(uuid, code, ip) }
            MainThread.run { verified(player, entry, result) }
        }
    }

    private fun verified(player: EntityPlayerMP, entry: Pending, result: Result<String>) {
        if (pending[player.func_110124_au()] !== entry) return
        val state = entry.state ?: return
        // Cleared before branching so the player can submit again after a wrong code.
        state.verifying = false
        when (result.getOrNull()) {
            "OK" -> {
                release(player)
                PacketDispatcher.sendTo(CloseCodeScreenMessage(), player)
            }
            "INVALID_TOTP_CODE" -> if (state.wrong()) {
                PacketDispatcher.sendTo(CodeResultMessage(state.attemptsLeft), player)
            } else kick(player, TOO_MANY)
            "TOO_MANY_ATTEMPTS" -> kick(player, TOO_MANY)
            else -> {
                DfTwoFactor.log.error("2FA verify failed for {}: {}", player.func_70005_c_(), result.exceptionOrNull()?.toString() ?: result.getOrNull())
                kick(player, TRY_LATER)
            }
        }
    }

    @SubscribeEvent
    fun onLogout(event: PlayerEvent.PlayerLoggedOutEvent) {
        // Removing the entry makes any backend result still in flight fail the identity check.
        pending.remove(event.player.func_110124_au())
    }

    @SubscribeEvent
    fun onAttack(event: LivingAttackEvent) {
        // Also applies to players whose check is still running and whose state is null.
        if (event.entityLiving is EntityPlayerMP && pending.containsKey(event.entityLiving.func_110124_au())) {
            event.setCanceled(true)
        }
    }

    @SubscribeEvent
    fun onTick(event: TickEvent.ServerTickEvent) {
        if (event.phase != TickEvent.Phase.END) return
        // E.g. ticks 20, 40, 60 trigger the scan, about once a second at the standard 20 ticks per
        // second.
        if (++ticks % 20 != 0 || pending.isEmpty()) return
        val now = System.currentTimeMillis()
        // filterValues builds a new map, so kick removing entries from pending leaves this key set
        // intact; null-state entries never expire here.
        val expired = pending.filterValues { it.state?.expired(now) == true }.keys
        @Suppress("UNCHECKED_CAST")
        val players = FMLCommonHandler.instance().minecraftServerInstance
            .func_71203_ab().field_72404_b as List<EntityPlayerMP>
        // Only players still online are kicked; an expired entry with no matching player stays
        // until logout.
        for (player in players) {
            if (player.func_110124_au() in expired) kick(player, TIMED_OUT)
        }
    }

    private fun release(player: EntityPlayerMP) {
        // Dropping the entry first makes later async results for this player fail the identity
        // check.
        pending.remove(player.func_110124_au())
        PacketGate.remove(player)
    }

    private fun kick(player: EntityPlayerMP, message: String) {
        pending.remove(player.func_110124_au())
        player.field_71135_a.func_147360_c(message)
    }

    /**
     * Mutable holder whose identity, not its content, ties async results to one login.
     */
    private class Pending(var state: ChallengeState?)
}
