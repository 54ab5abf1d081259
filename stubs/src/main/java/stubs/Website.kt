// Stand-in of the website's game 2FA API (a sign-in service that is not here), on the JDK's HTTP server.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import dev.samstevens.totp.code.DefaultCodeGenerator
import dev.samstevens.totp.code.DefaultCodeVerifier
import dev.samstevens.totp.time.SystemTimeProvider
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.charset.StandardCharsets
import java.util.Properties

/**
 * Arguments: the port, the token it accepts, the accounts file (`uuid=Base32 secret`, or `uuid=` for
 * 2FA required but not set up) and how many wrong codes a player may send before TOO_MANY_ATTEMPTS.
 */
object Website {
    @JvmStatic
    fun main(args: Array<String>) {
        val server = start(args[0].toInt(), args[1], File(args[2]), args[3].toInt())
        println("2FA API on http://localhost:${server.address.port}")
    }

    fun start(port: Int, token: String, accounts: File, maxWrong: Int): HttpServer {
        val secrets = Properties().apply { accounts.reader().use { load(it) } }
        // 30-second steps, six digits and one step of drift are the package's defaults (RFC 6238).
        val verifier = DefaultCodeVerifier(DefaultCodeGenerator(), SystemTimeProvider())
        val wrong = HashMap<String, Int>()

        fun answer(exchange: HttpExchange, check: Boolean) {
            val body = exchange.requestBody.readBytes().toString(StandardCharsets.UTF_8)
            fun field(name: String) = Regex(""""$name"\s*:\s*"([^"]*)"""").find(body)?.groupValues?.get(1)
            val uuid = field("uuid")
            val secret = uuid?.let { secrets.getProperty(it) }
            val (code, status) = when {
                exchange.requestHeaders.getFirst("Authorization") != "Bearer $token" -> 401 to "UNAUTHORIZED"
                check -> 200 to if (secret == null) "NOT_REQUIRED" else if (secret.isEmpty()) "SETUP_REQUIRED" else "REQUIRED"
                secret.isNullOrEmpty() -> 400 to "TOTP_NOT_SET_UP"
                (wrong[uuid] ?: 0) >= maxWrong -> 200 to "TOO_MANY_ATTEMPTS"
                verifier.isValidCode(secret, field("code") ?: "") -> {
                    wrong.remove(uuid)
                    200 to "OK"
                }
                else -> {
                    wrong.merge(uuid!!, 1, Int::plus)
                    200 to "INVALID_TOTP_CODE"
                }
            }
            println("${exchange.requestURI.path} $uuid ${field("playerIp")} $status")
            val bytes = """{"status":"$status"}""".toByteArray(StandardCharsets.UTF_8)
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }

        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/api/game/2fa/check") { answer(it, true) }
        server.createContext("/api/game/2fa/verify") { answer(it, false) }
        server.start()
        return server
    }
}
