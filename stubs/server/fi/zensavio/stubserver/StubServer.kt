/*
 * Stub server: a small working replacement of the app's server (https://app-server.example),
 * which cannot be had here. It serves the API that the app calls over TLS on 127.0.0.1:443 with a
 * self-signed certificate for app-server.example (made by the build: -Dstub.keystore). State is
 * kept in memory, loaded from stubs/seed.json (-Dstub.seed), and every reply is computed from it.
 * Run on its own with: mvn test-compile exec:exec
 */
package fi.zensavio.stubserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class ApiFailure(val status: Int, message: String) : Exception(message)

object StubServer {
    @Volatile
    var state = State.load(seedFile())
        private set
    private var server: HttpsServer? = null

    private fun seedFile() = File(System.getProperty("stub.seed", "stubs/seed.json"))

    /** Starts the server once per JVM; a port already taken by a running stub counts as started. */
    @Synchronized
    fun start() {
        if (server != null) return
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream(System.getProperty("stub.keystore", "target/stub-server.p12")).use {
            keys.load(it, "changeit".toCharArray())
        }
        val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        factory.init(keys, "changeit".toCharArray())
        val tls = SSLContext.getInstance("TLS")
        tls.init(factory.keyManagers, null, null)
        val https = try {
            HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 50)
        } catch (error: BindException) {
            return
        }
        https.httpsConfigurator = HttpsConfigurator(tls)
        https.executor = Executors.newFixedThreadPool(4)
        https.createContext("/") { handle(it) }
        https.start()
        server = https
    }

    /** Stops serving, so the app finds the server out of reach until start() is called again. */
    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Loads the seed data again, dropping every change and session. */
    fun reset() {
        state = State.load(seedFile())
    }

    private fun handle(exchange: HttpExchange) {
        var status = 200
        var type = "application/json"
        var body: ByteArray
        val headers = mutableMapOf<String, String>()
        try {
            val path = exchange.requestURI.rawPath
            val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }
                .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
            val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
            val input = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            val json = if (input.isBlank()) JSONObject() else JSONObject(input)
            val reply = state.route(exchange.requestMethod, path, query, token, json)
            if (reply is Tile) {
                type = reply.type
                headers["Cache-Control"] = "public, max-age=86400"
                body = reply.data
            } else {
                body = reply.toString().toByteArray()
            }
        } catch (failure: ApiFailure) {
            status = failure.status
            body = JSONObject().put("detail", failure.message).toString().toByteArray()
        } catch (failure: Exception) {
            status = 400
            body = JSONObject().put("detail", "Virheellinen pyyntö: ${failure.message}").toString().toByteArray()
        }
        exchange.responseHeaders.add("Content-Type", if (type.contains("json")) "$type; charset=utf-8" else type)
        headers.forEach { (key, value) -> exchange.responseHeaders.add(key, value) }
        exchange.sendResponseHeaders(status, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}

class Tile(val type: String, val data: ByteArray)

fun main() {
    StubServer.start()
    println("Stub server on https://app-server.example (127.0.0.1:443)")
}
