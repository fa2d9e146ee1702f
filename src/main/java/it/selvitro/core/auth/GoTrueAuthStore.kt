/*
 * Client of a GoTrue-style sign-in service over OkHttp: password login, refresh-token grant,
 * logout and password recovery. The session lives in SharedPreferences, so a store built after an
 * app restart starts signed in. Refreshes run one at a time, because the service hands out a new
 * refresh token each time and refuses the old one.
 */
package it.selvitro.core.auth

import android.content.Context
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

private val json = Json { ignoreUnknownKeys = true }

/** Session reply of the token endpoint. */
@Serializable
private class TokenReply(
    @SerialName("access_token") val accessToken: String,
    @SerialName("refresh_token") val refreshToken: String,
    @SerialName("expires_in") val expiresIn: Long,
    val user: TokenUser? = null,
)

@Serializable
private class TokenUser(val email: String? = null)

/** Signs in against the service at [baseUrl] (e.g. https://host/auth/v1) and keeps the session. */
class GoTrueAuthStore(
    context: Context,
    private val baseUrl: String,
    private val client: OkHttpClient = OkHttpClient(),
) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val lock = Mutex()

    @Volatile
    private var session: AuthSession? = prefs.getString(KEY, null)
        ?.let { runCatching { json.decodeFromString<AuthSession>(it) }.getOrNull() }

    private val _state = MutableStateFlow(if (session != null) AuthState.LoggedIn else AuthState.LoggedOut)
    val state: StateFlow<AuthState> = _state.asStateFlow()

    /** Email of the signed-in user, null when signed out. */
    val userEmail: String? get() = session?.email

    /**
     * Password grant. A 400/401 with invalid_grant is [AuthException.InvalidCredentials]; any other
     * refusal is [AuthException.ServerUnavailable]; a network failure stays an IOException.
     */
    suspend fun login(email: String, password: String): AuthSession = lock.withLock {
        val (code, text) = post("token?grant_type=password", mapOf("email" to email, "password" to password))
        if ((code == 400 || code == 401) && errorOf(text) == "invalid_grant") throw AuthException.InvalidCredentials()
        save(reply(code, text), email)
    }

    /** [login] with the failure turned into a message. */
    suspend fun signIn(email: String, password: String): AuthResult = try {
        AuthResult.Success(login(email, password))
    } catch (e: AuthException) {
        AuthResult.Failure(e.message.orEmpty())
    } catch (e: IOException) {
        AuthResult.Failure(OFFLINE)
    }

    /** Trades the refresh token for a new session and returns its access token. */
    suspend fun refresh(): String = lock.withLock { refreshLocked() }

    /** The current access token, refreshed first when it expires within [MARGIN_SECONDS]. */
    suspend fun refreshIfNeeded(): String = lock.withLock {
        val current = session ?: throw AuthException.NotAuthenticated()
        if (current.expiresAt - MARGIN_SECONDS > now()) current.accessToken else refreshLocked()
    }

    /** Tells the service (best effort: its answer and network failures are ignored), then signs out. */
    suspend fun logout() {
        lock.withLock {
            try {
                session?.let { post("logout", emptyMap(), it.accessToken) }
            } catch (e: IOException) {
                // Signed out locally all the same.
            } finally {
                clear()
            }
        }
    }

    /** Asks the service to mail a recovery link to [mail]. */
    suspend fun recoverPassword(mail: String) {
        val (code, _) = post("recover", mapOf("email" to mail))
        if (code !in 200..299) throw AuthException.ServerUnavailable(code)
    }

    /** A refused refresh token ends the session: [AuthException.SessionExpired], state LoggedOut. */
    private suspend fun refreshLocked(): String {
        val current = session ?: throw AuthException.NotAuthenticated()
        val (code, text) = post("token?grant_type=refresh_token", mapOf("refresh_token" to current.refreshToken))
        if (code == 400 || code == 401) {
            clear()
            throw AuthException.SessionExpired()
        }
        return save(reply(code, text), current.email).accessToken
    }

    private suspend fun post(path: String, fields: Map<String, String>, token: String? = null): Pair<Int, String> =
        withContext(Dispatchers.IO) {
            val body = JsonObject(fields.mapValues { JsonPrimitive(it.value) }).toString()
            val b = Request.Builder().url("${baseUrl.trimEnd('/')}/$path").post(body.toRequestBody(JSON_TYPE))
            if (token != null) b.header("Authorization", "Bearer $token")
            client.newCall(b.build()).execute().use { it.code to (it.body?.string() ?: "") }
        }

    private fun reply(code: Int, text: String): TokenReply {
        if (code !in 200..299) throw AuthException.ServerUnavailable(code)
        return json.decodeFromString<TokenReply>(text)
    }

    private fun errorOf(text: String): String? =
        runCatching { json.parseToJsonElement(text).jsonObject["error"]?.jsonPrimitive?.content }.getOrNull()

    /** Keeps the new session; the email falls back to [email] when the reply names no user. */
    private fun save(r: TokenReply, email: String): AuthSession {
        val s = AuthSession(r.accessToken, r.refreshToken, now() + r.expiresIn, r.user?.email ?: email)
        prefs.edit().putString(KEY, json.encodeToString(AuthSession.serializer(), s)).apply()
        session = s
        _state.value = AuthState.LoggedIn
        return s
    }

    private fun clear() {
        prefs.edit().remove(KEY).apply()
        session = null
        _state.value = AuthState.LoggedOut
    }

    private fun now(): Long = System.currentTimeMillis() / 1000

    private companion object {
        const val PREFS = "gotrue_session"
        const val KEY = "session"
        const val MARGIN_SECONDS = 60L
        const val OFFLINE = "Nessuna connessione a internet."
        val JSON_TYPE = "application/json".toMediaType()
    }
}
