/*
 * Checks the mod's pieces one at a time: digit entry, the attempt and deadline counter, the HTTP
 * client against a local server that records each request, the packet gate on a connection made
 * without joining, and the length limit on a submitted code. Each test builds its own objects, so
 * none depends on another or on test order.
 */
package org.daltanix.twofactor

import com.sun.net.httpserver.HttpServer
import io.netty.buffer.Unpooled
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import net.minecraft.network.play.client.C00PacketKeepAlive
import net.minecraft.network.play.client.C17PacketCustomPayload
import org.daltanix.twofactor.core.BackendClient
import org.daltanix.twofactor.core.ChallengeState
import org.daltanix.twofactor.core.CodeInput
import org.daltanix.twofactor.network.SubmitCodeMessage
import org.daltanix.twofactor.server.PacketGate
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import stubs.Launcher

class RulesTest {
    @Test
    fun codeInputTakesSixDigitsInOrder() {
        val input = CodeInput()
        // A non-digit is refused, and so is a seventh digit once all six cells are filled.
        assertFalse(input.type('a'))
        for (c in "123456") assertTrue(input.type(c))
        assertFalse(input.type('7'))
        assertEquals("123456", input.code)
        input.backspace()
        assertEquals("12345", input.code)
        // After backspace the sixth cell, index 5, is empty again.
        assertNull(input.digitAt(5))
        input.clear()
        assertEquals("", input.code)
        assertNull(input.digitAt(0))
        // Backspace on empty input leaves the cursor at 0 instead of going below it.
        input.backspace()
        assertEquals(0, input.cursor)
    }

    @Test
    fun challengeStateEndsAtItsLastAttemptAndDeadline() {
        val state = ChallengeState(2, 1000)
        // With 2 attempts the first wrong code leaves one and returns true; the second leaves none
        // and returns false.
        assertTrue(state.wrong())
        assertFalse(state.wrong())
        // The deadline itself already counts as expired: 999 is before it, 1000 is not.
        assertFalse(state.expired(999))
        assertTrue(state.expired(1000))
    }

    @Test
    fun backendClientSendsJsonAndReadsTheStatus() {
        var request = ""
        // Held in a var so later assignments change what the handler answers for the next call.
        var reply = 200 to """{"code":1,"status":"OK"}"""
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            request = exchange.requestURI.path + " " + exchange.requestHeaders.getFirst("Authorization") + " " +
                exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val body = reply.second.toByteArray()
            // A length of -1 tells HttpServer to send no body, which is how the empty 500 reply
            // below is sent.
            exchange.sendResponseHeaders(reply.first, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            // The base URL ends in a slash, yet the path recorded below has none doubled.
            val client = BackendClient("http://localhost:${server.address.port}/", "t0ken", 2000)
            val uuid = UUID(3, 3)
            assertEquals("OK", client.check(uuid))
            assertEquals("""/api/game/2fa/check Bearer t0ken {"uuid":"$uuid"}""", request)
            // A quote in the code comes out escaped in the JSON body.
            client.verify(uuid, "1\"2", "127.0.0.1")
            assertTrue(request.endsWith(""" {"uuid":"$uuid","code":"1\"2","playerIp":"127.0.0.1"}"""))
            // A missing address is sent as JSON null.
            client.verify(uuid, "12", null)
            assertTrue(request.endsWith(""""playerIp":null}"""))

            // The status is still read from a 400 reply's body.
            reply = 400 to """{"status":"TOTP_NOT_SET_UP"}"""
            assertEquals("TOTP_NOT_SET_UP", client.check(uuid))
            // A 500 with an empty body throws, and so does a 200 whose status is ok in lower case.
            reply = 500 to ""
            assertThrows<IOException> { client.check(uuid) }
            reply = 200 to """{"status":"ok"}"""
            assertThrows<IOException> { client.check(uuid) }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun packetGatePassesOnlyKeepAlivesAndTheModsChannel() {
        val player = Launcher.connect("Gate", UUID(4, 4))
        val pipeline = player.field_71135_a.field_147371_a.channel().pipeline()
        PacketGate.install(player)
        // A second install, like the second remove below, must not throw.
        PacketGate.install(player)
        val seen = ArrayList<Any>()
        // Placed just ahead of the host's handler, the recorder sees only what the gate lets
        // through.
        pipeline.addBefore("fml:packet_handler", "seen", object : ChannelInboundHandlerAdapter() {
            override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
                seen.add(msg)
            }
        })
        val passed = listOf(C00PacketKeepAlive(), C17PacketCustomPayload("dftwofactor", ByteArray(0)))
        // The other channel's payload and a plain string are messages the gate must hold back.
        for (packet in passed + listOf(C17PacketCustomPayload("other", ByteArray(0)), "chat")) {
            pipeline.fireChannelRead(packet)
        }
        assertEquals(passed, seen)

        PacketGate.remove(player)
        PacketGate.remove(player)
        // With the gate removed, a message it used to hold back passes.
        pipeline.fireChannelRead("chat")
        assertEquals("chat", seen.last())
    }

    @Test
    fun submittedCodeOver16CharactersIsRefusedOnReading() {
        val buf = Unpooled.buffer()
        // Both messages go into one buffer, back to back, so the two reads below take them in
        // order.
        SubmitCodeMessage("1".repeat(16)).toBytes(buf)
        SubmitCodeMessage("1".repeat(17)).toBytes(buf)
        assertEquals("1".repeat(16), SubmitCodeMessage().apply { fromBytes(buf) }.code)
        assertThrows<IOException> { SubmitCodeMessage().fromBytes(buf) }
    }
}
