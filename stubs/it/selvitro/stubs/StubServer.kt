/*
 * The stubs server: one small HTTP server on this machine that stands in for the servers the app
 * cannot reach. It serves the sign-in service (AuthStub) under RentalConfig.AUTH_PATH, the rental
 * API (RentalApiStub) under /api/rental-app/ and the demo assets under /demo/. main starts it on
 * RentalConfig.STUB_PORT.
 */
package it.selvitro.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import it.selvitro.rental.data.RentalConfig
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/** The stand-in servers, on the loopback address. */
class StubServer {
    /** The sign-in stand-in, with its users and tokens. */
    val auth = AuthStub()
    private var http: HttpServer? = null

    /** Starts listening on [port] (0 picks a free one) and returns the port it listens on. */
    fun start(port: Int): Int {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext(RentalConfig.AUTH_PATH) { ex -> ex.use { auth.handle(it) } }
        // The image base the backends write into their replies: this server's own address.
        val host = server.address
        val rental = RentalApiStub(auth, URI("http", null, host.hostString, host.port, RentalApiStub.DEMO_PATH, null, null).toString())
        server.createContext(RentalApiStub.API_PATH) { ex -> ex.use { rental.handle(it) } }
        server.createContext(RentalApiStub.DEMO_PATH) { ex -> ex.use { rental.asset(it) } }
        server.start()
        http = server
        return server.address.port
    }

    fun stop() {
        http?.stop(0)
        http = null
    }
}

/** The request body as a JSON object; an empty or malformed body gives an empty one. */
internal fun readJson(ex: HttpExchange): JsonObject =
    runCatching { Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject }
        .getOrElse { JsonObject(emptyMap()) }

/** Answers [code] with [body] as JSON, or with no body when [body] is null. */
internal fun send(ex: HttpExchange, code: Int, body: JsonObject?) {
    if (body == null) {
        ex.sendResponseHeaders(code, -1)
        return
    }
    send(ex, code, body.toString().encodeToByteArray(), "application/json")
}

/** Answers [code] with [bytes] of the given content [type]. */
internal fun send(ex: HttpExchange, code: Int, bytes: ByteArray, type: String) {
    ex.responseHeaders.set("Content-Type", type)
    ex.sendResponseHeaders(code, bytes.size.toLong())
    ex.responseBody.write(bytes)
}

fun main() {
    val port = StubServer().start(RentalConfig.STUB_PORT)
    println("Stubs server on port $port; sign-in service under ${RentalConfig.AUTH_PATH}, rental API under ${RentalApiStub.API_PATH}")
}
