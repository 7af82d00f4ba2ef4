/*
 * Robolectric tests for the HTTP, speed-test, latency and endpoint-discovery calls. They run
 * through a Host against a local HTTP server, which echoes each request as one line and records it
 * in received. The tests compare replies and recorded lines, and they use a closed port for
 * failures. Reading the error log in start clears it, so each test sees only its own entries.
 */
package cc.galvefen.free.jp.galvefen

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.security.MessageDigest
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import shadows.Host

@RunWith(RobolectricTestRunner::class)
class NazaTest {
    /**
     * Port 0 lets the system pick a free port, which base then reads.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val base get() = "http://127.0.0.1:${server.address.port}"
    /**
     * The socket is closed at once, so connections to this port are refused as long as nothing
     * else takes it.
     */
    private val closedPort = ServerSocket(0).use { it.localPort }
    private val received = mutableListOf<String>()
    private lateinit var host: Host

    @Before
    fun start() {
        // Echoes "<method> <Host header> <X-Test header> <body>", decrypting when the path says so.
        server.createContext("/") { exchange ->
            var body = exchange.requestBody.readAllBytes()
            // Encrypted bodies are echoed as plaintext, so all four POST forms can be compared on
            // the same text.
            if (exchange.requestURI.path == "/encrypted") body = decrypt(body, "secret")
            val line = "${exchange.requestMethod} ${exchange.requestHeaders.getFirst("Host")} " +
                "${exchange.requestHeaders.getFirst("X-Test")} ${String(body)}"
            synchronized(received) { received += line }
            // Only /missing answers 404; every other path answers 200.
            val status = if (exchange.requestURI.path == "/missing") 404 else 200
            exchange.sendResponseHeaders(status, line.length.toLong())
            exchange.responseBody.use { it.write(line.toByteArray()) }
        }
        server.start()
        host = Host()
        // Reading the log empties it, so earlier entries don't leak into the tests.
        host.call("getErrorLogs", null)
    }

    @After
    fun stop() = server.stop(0)

    private fun decrypt(message: ByteArray, key: String): ByteArray {
        val bytes = Base64.getDecoder().decode(message)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        val secret = SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key.toByteArray()), "AES")
        // The decoded bytes hold a 12-byte IV, then the ciphertext with its 128-bit tag; the key
        // is the SHA-256 of the key text.
        cipher.init(Cipher.DECRYPT_MODE, secret, GCMParameterSpec(128, bytes, 0, 12))
        return cipher.doFinal(bytes, 12, bytes.size - 12)
    }

    private fun call(method: String, arguments: Map<String, String>?) = host.call(method, arguments).value

    private fun config(port: Int) = """{"server": "127.0.0.1", "server_port": $port}"""

    @Test
    fun httpGetAndTheFourPostForms() {
        val headers = """{"X-Test": "yes"}"""
        // The body ends in a space because a GET sends no body; the Host header carries the port.
        assertEquals(mapOf("success" to true, "statusCode" to 200, "body" to "GET 127.0.0.1:${server.address.port} yes "),
            call("httpGet", mapOf("address" to "$base/", "headers" to headers)))
        // A 404 still returns its status and body, with success false.
        assertEquals(mapOf("success" to false, "statusCode" to 404, "body" to "GET 127.0.0.1:${server.address.port} null "),
            call("httpGet", mapOf("address" to "$base/missing")))

        val resolved = "http://api.test:${server.address.port}"
        val resolve = mapOf("resolveHost" to "api.test", "resolveIp" to "127.0.0.1")
        val forms = listOf(
            mapOf("address" to "$base/"),
            mapOf("address" to "$resolved/") + resolve,
            mapOf("address" to "$base/encrypted", "encryptionKey" to "secret"),
            mapOf("address" to "$resolved/encrypted", "encryptionKey" to "secret") + resolve)
        for (form in forms) {
            val reply = call("httpPost", form + mapOf("headers" to headers, "body" to "hello")) as Map<*, *>
            assertEquals(form.toString(), true, reply["success"])
        }
        // drop(2) skips the two GETs. The four POSTs collapse to two lines, since the decrypted
        // bodies match the plain ones.
        assertEquals(listOf("POST 127.0.0.1:${server.address.port} yes hello", "POST api.test:${server.address.port} yes hello"),
            received.drop(2).distinct())
        // resolveHost without resolveIp fails instead of falling back to a normal lookup.
        val unresolved = call("httpPost", mapOf("address" to "$resolved/", "body" to "x", "resolveHost" to "api.test")) as Map<*, *>
        assertEquals(false, unresolved["success"])
    }

    @Test
    fun failuresAnswerAndAreLoggedOnce() {
        val refused = call("httpGet", mapOf("address" to "http://127.0.0.1:$closedPort/")) as Map<*, *>
        assertEquals(false, refused["success"])
        assertTrue(refused["error"].toString().contains("Connection refused"))
        val logs = call("getErrorLogs", null) as String
        // One failure gives one line that starts with the method and URL.
        assertTrue(logs, logs.startsWith("GET http://127.0.0.1:$closedPort/: ") && !logs.contains("\n"))
        // A second read is empty because reading clears the log.
        assertEquals("", call("getErrorLogs", null))

        assertTrue(call("speedTest", mapOf("configJson" to config(server.address.port))) is Int)
        assertEquals("SPEED_TEST_FAILED", host.call("speedTest", mapOf("configJson" to config(closedPort))).errorCode)
        // Both an unreachable server and an empty config give SPEED_TEST_FAILED.
        assertEquals("SPEED_TEST_FAILED", host.call("speedTest", mapOf("configJson" to "{}")).errorCode)
    }

    @Test
    fun batchesLatencyAndDiscovery() {
        val batch = JSONArray(call("batchSpeedTest", mapOf("configsJson" to "[${config(server.address.port)}, ${config(closedPort)}]")) as String)
        // Results come back in config order: latency for the live server, error for the closed
        // port.
        assertTrue(batch.getJSONObject(0).has("latency") && batch.getJSONObject(1).has("error"))

        val dead = "http://127.0.0.1:$closedPort/"
        val latency = JSONObject(call("serviceLatency", mapOf("configJson" to "{}", "probesJson" to """["$base/", "$dead"]""")) as String)
        // Keys are the probe URLs. A reachable probe maps to a number and a failed one to a
        // string.
        assertTrue(latency.get("$base/") is Number && latency.get(dead) is String)

        System.setProperty("naza.endpoints", "$dead,$base/")
        try {
            // With the dead address listed first, the reachable one is still chosen.
            assertEquals("$base/", JSONObject(call("discoverEndpoint", null) as String).getString("endpoint"))
            System.setProperty("naza.endpoints", dead)
            // When no endpoint answers, the call completes with a null value rather than an error.
            host.call("discoverEndpoint", null).let { assertTrue(it.done); assertNull(it.value) }
        } finally {
            System.clearProperty("naza.endpoints")
        }
    }
}
