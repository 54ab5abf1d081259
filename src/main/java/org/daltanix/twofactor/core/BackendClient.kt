/*
 * Sends two-factor requests to an HTTP backend. check and verify each build a small JSON body by
 * hand and pass it to post. post authenticates with a bearer token and uses one timeout for both
 * connecting and reading. Whatever the HTTP status, only the status field found in the response
 * body is returned. A missing body or a missing status field becomes an IOException.
 */
package org.daltanix.twofactor.core

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.UUID

class BackendClient(baseUrl: String, private val token: String, private val timeoutMillis: Int) {
    /**
     * Trailing slashes are removed, so a base ending in "/" joins the paths below without
     * producing "//api".
     */
    private val base: String = baseUrl.trimEnd('/')

    @Throws(IOException::class)
    fun check(player: UUID): String = post("/api/game/2fa/check", """{"uuid":"$player"}""")

    @Throws(IOException::class)
    fun verify(player: UUID, code: String, playerIp: String?): String {
        // A missing address is sent as JSON null rather than as a quoted string.
        val ip = playerIp?.let { "\"${escape(it)}\"" } ?: "null"
        return post("/api/game/2fa/verify", """{"uuid":"$player","code":"${escape(code)}","playerIp":$ip}""")
    }

    /** Экранирует значение для вставки внутрь строки JSON. */
    private fun escape(value: String): String = value.replace("\\", "\\\\").replace("\"", "\\\"")

    private fun post(path: String, body: String): String {
        val connection = URL(base + path).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = timeoutMillis
            connection.readTimeout = timeoutMillis
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Authorization", "Bearer $token")

            connection.outputStream.use { it.write(body.toByteArray(StandardCharsets.UTF_8)) }

            val code = connection.responseCode
            // For status 400 and above, the body is read from the error stream, so an error
            // response can still carry a status.
            val stream = (if (code >= 400) connection.errorStream else connection.inputStream)
                ?: throw IOException("HTTP $code without a body")
            val answer = stream.use { it.readBytes().toString(StandardCharsets.UTF_8) }
            // A body such as {"status":"ABC_D"} yields ABC_D. Only uppercase letters and
            // underscores match the pattern.
            return statusOf(answer) ?: throw IOException("HTTP $code without a status")
        } finally {
            // disconnect runs on every path, including thrown exceptions.
            connection.disconnect()
        }
    }

    companion object {
        private val STATUS = Regex(""""status"\s*:\s*"([A-Z_]+)"""")

        fun statusOf(json: String): String? = STATUS.find(json)?.groupValues?.get(1)
    }
}
