/*
 * Wraps each server endpoint in a suspend method. Bodies are encoded to JsonElement with bkJson
 * and sent through raw, or through request plus exec for onboarding, and the reply text is decoded
 * into the endpoint's type. get and answer decode in the same way, so callers only need to handle
 * ApiError.Decoding. The class has no fields, so its methods can be called in any order.
 */
package it.selvitro.rental.data

import it.selvitro.core.model.bkJson
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.encodeToJsonElement

// Client of the rental server: sends the requests, decodes the replies and returns them as typed
// results. Decoding failures are reported as ApiError.Decoding.
class ApiClient {

    /**
     * R is reified, which lets bkJson choose the decoder for the caller's type. query defaults to
     * empty for endpoints that take no parameters.
     */
    private suspend inline fun <reified R> get(
        path: String,
        query: Map<String, String> = emptyMap()
    ): R {
        val text = raw(path, "GET", query, null)
        return try {
            bkJson.decodeFromString<R>(text)
        } catch (e: SerializationException) {
            throw ApiError.Decoding(e.message.orEmpty())
        } catch (e: IllegalArgumentException) {
            throw ApiError.Decoding(e.message.orEmpty())
        }
    }

    private inline fun <reified B> json(b: B): JsonElement = bkJson.encodeToJsonElement(b)

    suspend fun onboard(payload: OnboardingPayload) {
        // Instead of decoding a reply, onboard passes the status code and text to check.
        val (code, text) = exec(
            request("onboard", "POST", emptyMap(), bkJson.encodeToJsonElement(OnboardingPayload.serializer(), payload), null)
        )
        check(code, text)
    }

    suspend fun account(): Account = get("account")

    suspend fun deleteAccount(password: String) {
        raw("account/delete", "POST", emptyMap(), bkJson.encodeToJsonElement(PasswordB.serializer(), PasswordB(password)))
    }

    suspend fun registerPushToken(token: String) {
        raw(
            "push-token", "POST", emptyMap(),
            bkJson.encodeToJsonElement(PushBody.serializer(), PushBody("android", token, appLocale()))
        )
    }

    suspend fun removePushToken(token: String) {
        // The platform is null, and appLocale is not sent on removal.
        raw("push-token", "DELETE", emptyMap(), bkJson.encodeToJsonElement(PushBody.serializer(), PushBody(null, token)))
    }

    /**
     * The list comes wrapped in RequestsR, and only the list is returned.
     */
    suspend fun requests(): List<RentalRequest> = get<RequestsR>("requests").requests

    suspend fun answer(requestId: String, accept: Boolean): AnswerOutcome {
        // true sends "accept" and false sends "decline".
        val text = raw("requests/$requestId", "POST", emptyMap(), bkJson.encodeToJsonElement(ActionB.serializer(), ActionB(if (accept) "accept" else "decline")))
        return try {
            bkJson.decodeFromString<AnswerOutcome>(text)
        } catch (e: SerializationException) {
            throw ApiError.Decoding(e.message.orEmpty())
        } catch (e: IllegalArgumentException) {
            throw ApiError.Decoding(e.message.orEmpty())
        }
    }

    // Voucher: GET requests/{id}/voucher con la locale dell'app.
    suspend fun voucher(requestId: String): RentalVoucher =
        get<VoucherR>("requests/$requestId/voucher", mapOf("locale" to appLocale())).voucher

    suspend fun gare(): GareBoard = get("gare")
}
