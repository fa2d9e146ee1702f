/*
 * A plain stand-in for the GoTrue-style sign-in service that GoTrueAuthStore talks to: password
 * login, refresh-token grant (each refresh token works once), logout and password recovery, with
 * users and tokens held in memory. Tokens are random strings, not JWTs. recover sends no mail.
 */
package it.selvitro.stubs

import com.sun.net.httpserver.HttpExchange
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** Routes under the sign-in path: POST token?grant_type=password|refresh_token, logout, recover. */
class AuthStub {
    /** Email (lower case) to password. */
    private val users = ConcurrentHashMap<String, String>()

    /** Live tokens to the email they were issued for. */
    private val accessTokens = ConcurrentHashMap<String, String>()
    private val refreshTokens = ConcurrentHashMap<String, String>()

    /** Lifetime in seconds of the access tokens it issues. */
    @Volatile
    var expiresIn = 3600L

    init {
        createUser(DEMO_EMAIL, DEMO_PASSWORD)
    }

    /** Adds a user; false, with nothing changed, when the email is already registered. */
    fun createUser(email: String, password: String): Boolean =
        users.putIfAbsent(email.lowercase(), password) == null

    /** Removes the user, with its sessions, when [password] is its password; false, with nothing changed, otherwise. */
    fun deleteUser(email: String, password: String): Boolean {
        if (!users.remove(email, password)) return false
        endSessions(email)
        return true
    }

    /** The email a live access token was issued for, or null for an unknown one. */
    fun emailOf(accessToken: String): String? = accessTokens[accessToken]

    /** Drops an access token, as if it had expired; its refresh token still works. */
    fun forget(accessToken: String) {
        accessTokens.remove(accessToken)
    }

    fun handle(ex: HttpExchange) {
        val route = ex.requestURI.path.substringAfterLast('/')
        val grant = ex.requestURI.query.orEmpty().split('&')
            .firstOrNull { it.startsWith("grant_type=") }?.substringAfter('=')
        val body = readJson(ex)
        when {
            ex.requestMethod != "POST" -> send(ex, 405, failure("method_not_allowed", "Use POST"))
            route == "token" && grant == "password" -> password(ex, body)
            route == "token" && grant == "refresh_token" -> refresh(ex, body)
            route == "logout" -> logout(ex)
            // Answers alike for known and unknown addresses, as the real service does.
            route == "recover" -> send(ex, 200, JsonObject(emptyMap()))
            else -> send(ex, 404, failure("not_found", "No such route"))
        }
    }

    private fun password(ex: HttpExchange, body: JsonObject) {
        val email = body["email"]?.jsonPrimitive?.content.orEmpty().lowercase()
        val password = body["password"]?.jsonPrimitive?.content
        if (password == null || users[email] != password) {
            send(ex, 400, failure("invalid_grant", "Invalid login credentials"))
        } else {
            send(ex, 200, issue(email))
        }
    }

    private fun refresh(ex: HttpExchange, body: JsonObject) {
        val token = body["refresh_token"]?.jsonPrimitive?.content.orEmpty()
        val email = refreshTokens.remove(token)
        if (email == null) send(ex, 400, failure("invalid_grant", "Invalid Refresh Token"))
        else send(ex, 200, issue(email))
    }

    /** Ends every session of the bearer's user; an unknown bearer gets 401. */
    private fun logout(ex: HttpExchange) {
        val bearer = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        val email = accessTokens[bearer]
        if (email == null) {
            send(ex, 401, failure("bad_jwt", "Invalid token"))
            return
        }
        endSessions(email)
        send(ex, 204, null)
    }

    private fun endSessions(email: String) {
        accessTokens.values.removeAll { it == email }
        refreshTokens.values.removeAll { it == email }
    }

    private fun issue(email: String): JsonObject {
        val access = UUID.randomUUID().toString()
        val refresh = UUID.randomUUID().toString()
        accessTokens[access] = email
        refreshTokens[refresh] = email
        return buildJsonObject {
            put("access_token", access)
            put("token_type", "bearer")
            put("expires_in", expiresIn)
            put("expires_at", System.currentTimeMillis() / 1000 + expiresIn)
            put("refresh_token", refresh)
            putJsonObject("user") { put("email", email) }
        }
    }

    private fun failure(error: String, description: String) = buildJsonObject {
        put("error", error)
        put("error_description", description)
    }

    companion object {
        /** The seeded user to try the app with. */
        const val DEMO_EMAIL = "demo@rental.test"
        const val DEMO_PASSWORD = "noleggio2025"
    }
}
