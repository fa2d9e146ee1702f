/*
 * Builds and sends JSON requests to the rental-app endpoints under the configured base URL, and
 * turns each response into raw text or a typed error. raw is the entry point: it either routes the
 * call to the demo backend or gets a bearer token through token, builds the request with request
 * and sends it with exec. On a 401 it retries once after a forced refresh, then hands the status
 * and body to check. check passes 2xx text through and maps error bodies, decoded as ErrorPayload,
 * to ApiError cases, while decode parses text into a typed result. Network IOExceptions surface as
 * ApiError.Offline throughout.
 */
package it.selvitro.rental.data

import it.selvitro.core.auth.AuthException
import it.selvitro.core.auth.GoTrueAuthStore
import it.selvitro.core.model.bkJson
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Typed rental-app client. Sends Accept-Language with every request. */
class ApiClient(
    private val auth: GoTrueAuthStore,
    private val baseUrl: String = RentalConfig.apiBase,
    private val client: OkHttpClient = longClient(),
) {
    private val jsonType = "application/json".toMediaType()

    private fun request(path: String, method: String, query: Map<String, String>, body: JsonElement?, token: String?): Request {
        // Trailing slashes are trimmed so a base ending in '/' still yields a single slash before
        // api/rental-app, and addQueryParameter encodes each query value.
        val url = ("${baseUrl.trimEnd('/')}/api/rental-app/$path").toHttpUrl().newBuilder().apply {
            for ((k, v) in query) addQueryParameter(k, v)
        }.build()
        val b = Request.Builder().url(url).header("Content-Type", "application/json").header("Accept-Language", appLocale())
        if (token != null) b.header("Authorization", "Bearer $token")
        // OkHttp rejects a GET that has a body and a POST or PUT without one, so GET gets null and
        // every other method gets the given body or an empty JSON object.
        if (method != "GET") b.method(method, (body ?: JsonObject(emptyMap())).toString().toRequestBody(jsonType))
        else b.method(method, null)
        return b.build()
    }

    private suspend fun exec(r: Request): Pair<Int, String> = withContext(Dispatchers.IO) {
        // use closes the response after its body is read, and a missing body becomes an empty
        // string.
        try { client.newCall(r).execute().use { it.code to (it.body?.string() ?: "") } }
        catch (e: IOException) { throw ApiError.Offline() }
    }

    /**
     * ServerUnavailable is rethrown unchanged and must be caught before the general AuthException
     * clause, which would otherwise turn it into Unauthorized.
     */
    private suspend fun token(): String = try { auth.refreshIfNeeded() } catch (e: IOException) { throw ApiError.Offline() }
        catch (e: AuthException.ServerUnavailable) { throw e }
        catch (e: AuthException) { throw ApiError.Unauthorized() }

    /**
     * Performs a request. In demo mode the demo backend answers instead. On a 401 the
     * token is refreshed once and the request retried; a second 401 is "Unauthorized".
     */
    private suspend fun raw(path: String, method: String, query: Map<String, String> = emptyMap(), body: JsonElement? = null): String {
        if (DemoMode.isActive) {
            val backend = DemoMode.backend
            // With no backend set, demo mode falls through to the network path. Demo replies still
            // go through check, so they raise the same errors as server replies.
            if (backend != null) {
                val (demoCode, demoText) = withContext(Dispatchers.Default) { backend.handle(path, method, query, body) }
                return check(demoCode, demoText)
            }
        }
        val t = token()
        var (code, text) = exec(request(path, method, query, body, t))
        if (code == 401) {
            // A forced refresh is used here rather than refreshIfNeeded, because the server has
            // just rejected the current token. The exceptions map the same way as in token.
            val fresh = try { auth.refresh() } catch (e: IOException) { throw ApiError.Offline() }
                catch (e: AuthException.ServerUnavailable) { throw e }
                catch (e: AuthException) { throw ApiError.Unauthorized() }
            val r2 = exec(request(path, method, query, body, fresh))
            if (r2.first == 401) throw ApiError.Unauthorized()
            return check(r2.first, r2.second)
        }
        return check(code, text)
    }

    private fun check(code: Int, text: String): String {
        if (code in 200..299) return text
        val env = runCatching { bkJson.decodeFromString(ErrorPayload.serializer(), text) }.getOrNull()
        if (env != null && code == 409 && env.error == "overbooking")
            // When the body omits the counts, they default to 0 available and 1 requested.
            throw ApiError.Overbooking(env.available ?: 0, env.quantity ?: 1)
        if (env != null && code == 409 && env.error == "low_price") throw ApiError.LowPrice(env.minNet)
        if (env != null && code == 409 && env.error == "above_cap") throw ApiError.AboveCap(env.maxNet, env.message)
        // When there is no message, error is shown only if it contains a space, so it is treated
        // as readable text. For example, error "slot taken" becomes the message, while "not_found"
        // gives null.
        val msg = env?.message ?: if (env?.error?.contains(' ') == true) env.error else null
        throw ApiError.Http(code, env?.error, msg)
    }

    private inline fun <reified R> decode(text: String): R = try { bkJson.decodeFromString<R>(text) }
        catch (e: SerializationException) { throw ApiError.Decoding(e.message ?: "") }
        catch (e: IllegalArgumentException) { throw ApiError.Decoding(e.message ?: "") }

    @Serializable
    private class ErrorPayload(
        val error: String? = null,
        val message: String? = null,
        val available: Int? = null,
        val quantity: Int? = null,
        val minNet: Money? = null,
        val maxNet: Money? = null,
    )
}
