/*
 * A small working replacement for the rental API (RentalConfig.apiBase + /api/rental-app/<path>):
 * it checks the bearer token against the sign-in stand-in and hands each request to the app's own
 * DemoBackend, one per user, held in memory. The seeded user's backend runs on the demo seed
 * (src/main/assets/demo/demo-data.json); a user made by onboard gets a seed holding only its
 * account, in review. Deleting an account checks the password and removes the user, its tokens
 * and its backend. It also serves the files of src/main/assets/demo/ under /demo/, the
 * backends' image base.
 */
package it.selvitro.stubs

import com.sun.net.httpserver.HttpExchange
import it.selvitro.core.model.bkJson
import it.selvitro.rental.data.DemoBackend
import it.selvitro.rental.data.OnboardingPayload
import java.io.File
import java.net.URLConnection
import java.net.URLDecoder
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** Routes under [API_PATH]: POST onboard (no token), POST account/delete, anything else to the caller's DemoBackend. */
class RentalApiStub(private val auth: AuthStub, private val imageBase: String) {
    /** User email (lower case) to its backend. */
    private val backends = ConcurrentHashMap<String, DemoBackend>()
    private val mediaDir = Files.createTempDirectory("stubs-media").toFile()

    fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix(API_PATH)
        val text = ex.requestBody.readBytes().decodeToString()
        val (code, reply) = try {
            if (path == "onboard" && ex.requestMethod == "POST") onboard(text)
            else if (path == "account/delete" && ex.requestMethod == "POST") deleteAccount(ex, text)
            else forward(ex, path, text)
        } catch (e: Exception) {
            500 to error("server_error", e.toString())
        }
        send(ex, code, reply.encodeToByteArray(), "application/json")
    }

    /** Hands the request to the bearer's backend; 401 for a missing or unknown token. */
    private fun forward(ex: HttpExchange, path: String, text: String): Pair<Int, String> {
        val backend = auth.emailOf(bearer(ex))?.let { backendOf(it) }
            ?: return 401 to error("unauthorized", "Sessione non valida.")
        val body = runCatching { Json.parseToJsonElement(text) }.getOrNull()
        return backend.handle(path, ex.requestMethod, query(ex.requestURI.rawQuery), body)
    }

    /** Deletes the bearer's user when the password is its own; wrong_password (422) otherwise. */
    private fun deleteAccount(ex: HttpExchange, text: String): Pair<Int, String> {
        val email = auth.emailOf(bearer(ex)) ?: return 401 to error("unauthorized", "Sessione non valida.")
        val password = runCatching { Json.parseToJsonElement(text).jsonObject["password"]?.jsonPrimitive?.content }.getOrNull()
        if (password == null || !auth.deleteUser(email, password)) return 422 to error("wrong_password", "Password non corretta.")
        backends.remove(email)
        return 200 to buildJsonObject { put("ok", true); put("deleted", true) }.toString()
    }

    private fun bearer(ex: HttpExchange) = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")

    /** GET /demo/<file>: a file of the demo assets; 404 when there is none. */
    fun asset(ex: HttpExchange) {
        val file = File(DEMO_DIR, ex.requestURI.path.substringAfterLast('/'))
        if (ex.requestMethod != "GET" || !file.isFile) send(ex, 404, null)
        else send(ex, 200, file.readBytes(), URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream")
    }

    /** Creates the user and its backend; 409 when the email is taken. */
    private fun onboard(text: String): Pair<Int, String> {
        val p = runCatching { bkJson.decodeFromString(OnboardingPayload.serializer(), text) }.getOrNull()
            ?: return 400 to error("invalid_body", "Dati di registrazione non validi.")
        if (!auth.createUser(p.account.email, p.account.password)) {
            return 409 to error("email_taken", "Questa email è già registrata.")
        }
        val seed = buildJsonObject {
            putJsonObject("account") {
                put("state", "in_review")
                put("email", p.account.email)
                put("businessName", p.company.businessName)
                put("firstName", p.account.firstName)
                put("lastName", p.account.lastName)
                put("phone", p.account.phone)
                put("vatNumber", p.company.vatNumber)
                put("pickupAddress", p.pickup.address)
                put("city", p.company.city)
            }
        }
        backends[p.account.email.lowercase()] = backend(seed.toString())
        return 201 to buildJsonObject { put("ok", true) }.toString()
    }

    /** The seeded user's backend is made on first use; others exist once onboard made them. */
    private fun backendOf(email: String): DemoBackend? =
        if (email == AuthStub.DEMO_EMAIL) backends.computeIfAbsent(email) { backend(File(DEMO_DIR, "demo-data.json").readText()) }
        else backends[email]

    private fun backend(seed: String) = DemoBackend(seed, imageBase, mediaDir)

    /** One value per key, decoded. */
    private fun query(raw: String?): Map<String, String> = raw.orEmpty().split('&').filter { it.isNotEmpty() }
        .associate { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8) }

    private fun error(code: String, message: String) = buildJsonObject {
        put("error", code)
        put("message", message)
    }.toString()

    companion object {
        /** Path of the rental API, as ApiClient builds it. */
        const val API_PATH = "/api/rental-app/"

        /** Path under which the demo assets are served. */
        const val DEMO_PATH = "/demo/"

        /** The demo assets, relative to the Maven base directory. */
        const val DEMO_DIR = "src/main/assets/demo"
    }
}
