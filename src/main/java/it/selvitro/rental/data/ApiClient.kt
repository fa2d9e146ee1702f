/*
 * Shared helpers for backend calls. userMessage turns any Throwable into a sentence for the user,
 * attempt wraps a suspending call into a Result, and longClient builds an OkHttpClient with
 * generous timeouts. Failures captured by attempt can be passed to userMessage, which shows an
 * ApiError's text unchanged.
 */
package it.selvitro.rental.data

import it.selvitro.core.auth.AuthException
import it.selvitro.core.auth.GoTrueAuthStore
import it.selvitro.core.model.bkJson
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.serializer
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
/**
 * The first matching branch wins. For ServerUnavailable, code 429 gives the too-many-attempts text
 * and any other code gives the generic unavailable text. Anything that is not an ApiError, a
 * listed AuthException or an IOException falls back to the generic server error.
 */
fun Throwable.userMessage(): String = when (this) {
    // Il messaggio di ApiError è già il testo da mostrare.
    is ApiError -> message ?: ""
    is AuthException.InvalidCredentials -> t("Email o password non validi.")
    is AuthException.SessionExpired -> t("Sessione scaduta, effettua di nuovo l'accesso.")
    is AuthException.NotAuthenticated -> t("Non autenticato.")
    is AuthException.ServerUnavailable ->
        if (code == 429) t("Troppi tentativi di accesso: aspetta qualche minuto e riprova.")
        else t("Servizio di autenticazione non disponibile, riprova.")
    is IOException -> t("Nessuna connessione a internet.")
    else -> t("Errore del server, riprova.")
}

/** The same text, for the callers that pass the error as an argument. */
@JvmName("userMessageOf")
fun userMessage(e: Throwable): String = e.userMessage()

/** Esegue una chiamata e restituisce un Result, senza eccezioni non gestite (CancellationException esclusa). */
internal suspend fun <T> attempt(block: suspend () -> T): Result<T> {
    return try {
        Result.success(block())
    } catch (e: CancellationException) {
        // Cancellation is rethrown instead of wrapped, so it still reaches the coroutine scope.
        // This catch has to come before the Exception catch, because CancellationException extends
        // it.
        throw e
    } catch (e: Exception) {
        // Only Exception subclasses become failures, so a Throwable such as an Error escapes
        // uncaught.
        Result.failure(e)
    }
}

/** Client con timeout lunghi (15 s connect / 60 s read / 60 s write / 90 s call). */
internal fun longClient(): OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(60, TimeUnit.SECONDS)
    .writeTimeout(60, TimeUnit.SECONDS)
    .callTimeout(90, TimeUnit.SECONDS)
    .build()

/*
 * Builds and sends JSON requests to the rental-app endpoints under the configured base URL, and
 * turns each response into raw text or a typed error. raw is the entry point: it either routes the
 * call to the demo backend or gets a bearer token through token, builds the request with request
 * and sends it with exec. On a 401 it retries once after a forced refresh, then hands the status
 * and body to check. check passes 2xx text through and maps error bodies, decoded as ErrorPayload,
 * to ApiError cases, while decode parses text into a typed result. Network IOExceptions surface as
 * ApiError.Offline throughout.
 */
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

    /*
     * Wraps each server endpoint in a suspend method. Bodies are encoded to JsonElement with bkJson
     * and sent through raw, or through request plus exec for onboarding, and the reply text is decoded
     * into the endpoint's type. get and answer decode in the same way, so callers only need to handle
     * ApiError.Decoding. The class has no fields, so its methods can be called in any order.
     */
    // Client of the rental server: sends the requests, decodes the replies and returns them as typed
    // results. Decoding failures are reported as ApiError.Decoding.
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

    /** What the tab badges count: the operator's pending notifications (null for an empty reply). */
    suspend fun notifications(): RentalNotifications? = get("notifications")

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

    /*
     * Wraps one `raw(path, method, query, body)` call per endpoint for a rental owner: offers on and
     * declines of gare, rental models, photo upload, fleet plates and unavailability blocks per unit.
     * Reads decode the returned text with bkJson into a wrapper type and return its single field.
     * Writes encode a small body type to a JSON element and ignore the response. Other ApiError kinds
     * reach the caller unchanged, except where offerGara turns them into a result.
     */
    // ── Rental management (padrone) ──────────────────────────────────────────
    // List+CRUD su /models, upload foto (base64 JSON), targhe flotta,
    // blocchi di indisponibilità.
    /** Offerta su una gara: body con net e conferma low-price. Gli errori
     *  LowPrice, AboveCap e i rifiuti HTTP 404/409/422 diventano un GaraOfferResult. */
    suspend fun offerGara(
        jobId: String,
        inventoryId: String,
        net: Double?,
        confirmLowPrice: Boolean,
    ): GaraOfferResult = try {
        // The confirmation flag is sent as true or null, never false.
        raw("gare/$jobId/offer", "POST", emptyMap(), bkJson.encodeToJsonElement(
            GaraOfferB(inventoryId, net, if (confirmLowPrice) true else null)
        ))
        // Any call that returns without throwing counts as Sent; the response text is not read.
        GaraOfferResult.Sent
    } catch (e: ApiError.LowPrice) {
        GaraOfferResult.LowPrice(e.minNet)
    } catch (e: ApiError.AboveCap) {
        GaraOfferResult.AboveCap(e.message ?: "", e.maxNet)
    } catch (e: ApiError.Http) {
        // Only 404, 409 and 422 become Refused. A 404 always maps to the fixed "closed" refusal,
        // 409 and 422 pass the server's code to GareLogic.refusal, and any other status such as
        // 500 rethrows the same Http error.
        val msg = when (e.status) {
            404 -> GareLogic.refusal("closed")
            409, 422 -> GareLogic.refusal(e.code)
            else -> throw e
        }
        GaraOfferResult.Refused(msg)
    }

    /** Rifiuta la gara — POST /gare/:id/decline. */
    suspend fun declineGara(jobId: String) {
        // Returns nothing; a rejected decline surfaces only as the exception thrown by raw.
        raw("gare/$jobId/decline", "POST", emptyMap(), null)
    }

    suspend fun models(): List<RentalModel> {
        val text = raw("models", "GET", emptyMap(), null)
        // A SerializationException or IllegalArgumentException becomes ApiError.Decoding, with an
        // empty message when the original has none; each decoding method below repeats this
        // pattern.
        val decoded = try {
            bkJson.decodeFromString<ModelsR>(text)
        } catch (e: SerializationException) {
            throw ApiError.Decoding(e.message ?: "")
        } catch (e: IllegalArgumentException) {
            throw ApiError.Decoding(e.message ?: "")
        }
        return decoded.models
    }

    suspend fun createModel(body: ModelBody): RentalModel {
        // createModel and updateModel both read a ModelR wrapper and return the saved model, not
        // the body that was sent.
        val text = raw("models", "POST", emptyMap(), bkJson.encodeToJsonElement(body))
        val decoded = try {
            bkJson.decodeFromString<ModelR>(text)
        } catch (e: SerializationException) {
            throw ApiError.Decoding(e.message ?: "")
        } catch (e: IllegalArgumentException) {
            throw ApiError.Decoding(e.message ?: "")
        }
        return decoded.model
    }

    suspend fun updateModel(id: String, body: ModelBody): RentalModel {
        val text = raw("models/$id", "PATCH", emptyMap(), bkJson.encodeToJsonElement(body))
        val decoded = try {
            bkJson.decodeFromString<ModelR>(text)
        } catch (e: SerializationException) {
            throw ApiError.Decoding(e.message ?: "")
        } catch (e: IllegalArgumentException) {
            throw ApiError.Decoding(e.message ?: "")
        }
        return decoded.model
    }

    /** Carica una foto JPEG già codificata in base64 e ne restituisce l'URL. */
    suspend fun uploadPhoto(jpegBase64: String): String {
        // The JPEG must already be base64-encoded, because it travels as a JSON string field.
        val text = raw("media", "POST", emptyMap(), bkJson.encodeToJsonElement(
            MediaB(jpegBase64)
        ))
        val decoded = try {
            bkJson.decodeFromString<MediaR>(text)
        } catch (e: SerializationException) {
            throw ApiError.Decoding(e.message ?: "")
        } catch (e: IllegalArgumentException) {
            throw ApiError.Decoding(e.message ?: "")
        }
        return decoded.url
    }

    suspend fun addPlate(modelId: String, plate: String) {
        raw("units", "POST", emptyMap(), bkJson.encodeToJsonElement(UnitB(modelId, plate)))
    }

    suspend fun setPlateStatus(id: String, status: UnitStatus) {
        // Only the status's raw value is serialized, not the enum itself.
        raw("units/$id", "PATCH", emptyMap(), bkJson.encodeToJsonElement(StatusB(status.raw)))
    }

    suspend fun blocks(unitId: String): List<UnitBlock> {
        val text = raw("units/$unitId/blocks", "GET", emptyMap(), null)
        val decoded = try {
            bkJson.decodeFromString<BlocksR>(text)
        } catch (e: SerializationException) {
            throw ApiError.Decoding(e.message ?: "")
        } catch (e: IllegalArgumentException) {
            throw ApiError.Decoding(e.message ?: "")
        }
        return decoded.blocks
    }

    suspend fun addBlock(unitId: String, from: String, to: String, reason: String?) {
        raw(
            "units/$unitId/blocks", "POST", emptyMap(),
            bkJson.encodeToJsonElement(RangeB(from, to, reason))
        )
    }

    suspend fun removeBlock(unitId: String, blockId: String) {
        // The block id goes in the query map rather than the path, and the DELETE carries no body.
        raw("units/$unitId/blocks", "DELETE", mapOf("blockId" to blockId), null)
    }

    /*
     * Wraps backend endpoints for a rental calendar, closures and delivery zones. Each method passes
     * an endpoint name, an HTTP verb, query parameters and an optional JSON body built with bkJson to
     * raw, which returns the response text. Reading methods decode that text with bkJson into a
     * wrapper type and unwrap its list. They turn a SerializationException or IllegalArgumentException
     * into ApiError.Decoding with the exception message, or an empty string when there is none.
     * Writing methods ignore the response text, and the class keeps no state, so calls may run in any
     * order.
     */
    suspend fun calendar(from: String, to: String): List<CalendarDay> {
        // The from and to values are sent unchanged as query values, and decoding unwraps the days
        // field of DaysR.
        val raw = raw("calendar", "GET", mapOf("from" to from, "to" to to), null)
        return try { bkJson.decodeFromString(DaysR.serializer(), raw).days }
        catch (e: SerializationException) { throw ApiError.Decoding(e.message ?: "") }
        catch (e: IllegalArgumentException) { throw ApiError.Decoding(e.message ?: "") }
    }

    /** Chiusure nell'intervallo [from]-[to]. */
    suspend fun closures(from: String, to: String): List<Closure> {
        val raw = raw("closures", "GET", mapOf("from" to from, "to" to to), null)
        return try { bkJson.decodeFromString(ClosuresR.serializer(), raw).closures }
        catch (e: SerializationException) { throw ApiError.Decoding(e.message ?: "") }
        catch (e: IllegalArgumentException) { throw ApiError.Decoding(e.message ?: "") }
    }

    /** Crea una chiusura per [modelId] su [from]-[to] con il motivo [reason]. */
    suspend fun close(modelId: String?, from: String, to: String, reason: String?): ClosureResult {
        // There are no query parameters here: modelId, from, to and reason all travel in the
        // CloseB JSON body, and the decoded ClosureResult is returned whole rather than unwrapped.
        val raw = raw("closures", "POST", emptyMap(),
            bkJson.encodeToJsonElement(CloseB.serializer(), CloseB(modelId, from, to, reason)))
        return try { bkJson.decodeFromString(ClosureResult.serializer(), raw) }
        catch (e: SerializationException) { throw ApiError.Decoding(e.message ?: "") }
        catch (e: IllegalArgumentException) { throw ApiError.Decoding(e.message ?: "") }
    }

    /** Riapre (rimuove) una chiusura. */
    suspend fun reopen(closureId: String) {
        // The id goes in the query rather than a body, and the response text is discarded, so no
        // decoding error can arise here.
        raw("closures", "DELETE", mapOf("id" to closureId), null)
    }

    /** Zone di consegna. */
    suspend fun zones(): List<DeliveryZone> {
        val raw = raw("delivery-zones", "GET", emptyMap(), null)
        return try { bkJson.decodeFromString(ZonesR.serializer(), raw).zones }
        catch (e: SerializationException) { throw ApiError.Decoding(e.message ?: "") }
        catch (e: IllegalArgumentException) { throw ApiError.Decoding(e.message ?: "") }
    }

    /** Attiva/disattiva una zona di consegna. */
    suspend fun setZone(id: String, active: Boolean) {
        // This uses the same endpoint and verb as setZonePlace, so only the body type, ZonePatchB
        // versus ZonePlaceB, tells the two updates apart.
        raw("delivery-zones", "PATCH", emptyMap(),
            bkJson.encodeToJsonElement(ZonePatchB.serializer(), ZonePatchB(id, active)))
    }

    /** Sposta una zona su un'altra località. */
    suspend fun setZonePlace(id: String, placeSlug: String) {
        raw("delivery-zones", "PATCH", emptyMap(),
            bkJson.encodeToJsonElement(ZonePlaceB.serializer(), ZonePlaceB(id, placeSlug)))
    }

    /** Rimuove la zona. */
    suspend fun removeZone(id: String) { raw("delivery-zones", "DELETE", mapOf("id" to id), null) }

    /** Setup consegna. */
    suspend fun deliverySetup(): DeliverySetup {
        // This sends the same request as zones(), but the text is decoded as a whole DeliverySetup
        // rather than through ZonesR.
        val raw = raw("delivery-zones", "GET", emptyMap(), null)
        return try { bkJson.decodeFromString(DeliverySetup.serializer(), raw) }
        catch (e: SerializationException) { throw ApiError.Decoding(e.message ?: "") }
        catch (e: IllegalArgumentException) { throw ApiError.Decoding(e.message ?: "") }
    }

    /** Località di consegna per il testo [query]. */
    suspend fun deliveryPlaces(query: String): List<DeliveryPlace> {
        // The search text is sent under the places query key on the zones endpoint.
        val raw = raw("delivery-zones", "GET", mapOf("places" to query), null)
        return try { bkJson.decodeFromString(DeliveryPlacesR.serializer(), raw).places }
        catch (e: SerializationException) { throw ApiError.Decoding(e.message ?: "") }
        catch (e: IllegalArgumentException) { throw ApiError.Decoding(e.message ?: "") }
    }

    /** Aggiunge una zona nella località con il valore netto indicato. */
    suspend fun addZone(placeSlug: String, net: Double) {
        // The net value is serialized as a Double in PlaceZoneB, and this POST shares its endpoint
        // with setDeliveryExcluded, differing only in body type.
        raw("delivery-zones", "POST", emptyMap(),
            bkJson.encodeToJsonElement(PlaceZoneB.serializer(), PlaceZoneB(placeSlug, net)))
    }

    /** Esclude/include un modello dall'offerta consegna. */
    suspend fun setDeliveryExcluded(modelId: String, excluded: Boolean) {
        raw("delivery-zones", "POST", emptyMap(),
            bkJson.encodeToJsonElement(ExclusionB.serializer(), ExclusionB(modelId, excluded)))
    }

    /*
     * Wraps a generic request call, raw, for the handover and settings endpoints: each method passes a
     * path, an HTTP verb, a query map and an optional JSON body built with bkJson, then decodes the
     * returned text into a model. Decoding failures, whether SerializationException or
     * IllegalArgumentException, are rethrown as ApiError.Decoding carrying the original message, so
     * callers see one error type for malformed responses. Errors thrown by raw itself are not caught
     * here and pass through unchanged. The photo uploads and closeHandover take a handover id, such as
     * one from a Handover returned by openHandover.
     */
    // ── Handover ─────────────────────────────────────────────────────────────

    suspend fun handovers(requestId: String): HandoverPair {
        // The request id travels in the query map, and no body is sent with this GET.
        val response = raw("handovers", "GET", mapOf("requestId" to requestId), null)
        return try {
            bkJson.decodeFromString<HandoverPair>(response)
        } catch (e: SerializationException) {
            throw ApiError.Decoding(e.message ?: "")
        } catch (e: IllegalArgumentException) {
            throw ApiError.Decoding(e.message ?: "")
        }
    }

    suspend fun openHandover(
        requestId: String,
        kind: String,
        unitId: String?,
        km: Int?,
        fuelLevel: Int?,
        damages: List<Damage>,
    ): Handover {
        // HandoverB is built positionally, so the argument order here must match its constructor's
        // parameter order.
        val response = raw(
            "handovers", "POST", emptyMap(),
            bkJson.encodeToJsonElement(
                HandoverB(
                    requestId,
                    kind,
                    unitId,
                    km,
                    fuelLevel,
                    damages
                )
            )
        )
        // The reply is wrapped in HandoverR, and only its handover field reaches the caller.
        return try {
            bkJson.decodeFromString<HandoverR>(response)
        } catch (e: SerializationException) {
            throw ApiError.Decoding(e.message ?: "")
        } catch (e: IllegalArgumentException) {
            throw ApiError.Decoding(e.message ?: "")
        }.handover
    }

    /**
     * The handover id is placed in the path, and the method returns the Int photos field of
     * PhotosR.
     */
    suspend fun uploadHandoverPhoto(handoverId: String, jpegBase64: String): Int {
        val response = raw(
            "handovers/$handoverId/photos", "POST", emptyMap(),
            bkJson.encodeToJsonElement(MediaB(jpegBase64))
        )
        return try {
            bkJson.decodeFromString<PhotosR>(response)
        } catch (e: SerializationException) {
            throw ApiError.Decoding(e.message ?: "")
        } catch (e: IllegalArgumentException) {
            throw ApiError.Decoding(e.message ?: "")
        }.photos
    }

    /**
     * This posts to the same photos path as uploadHandoverPhoto; only the damageId in the body and
     * the DamagePhotosR reply type set the two apart.
     */
    suspend fun uploadDamagePhoto(handoverId: String, damageId: String, jpegBase64: String): Int {
        val response = raw(
            "handovers/$handoverId/photos", "POST", emptyMap(),
            bkJson.encodeToJsonElement(DamagePhotoB(jpegBase64, damageId))
        )
        return try {
            bkJson.decodeFromString<DamagePhotosR>(response)
        } catch (e: SerializationException) {
            throw ApiError.Decoding(e.message ?: "")
        } catch (e: IllegalArgumentException) {
            throw ApiError.Decoding(e.message ?: "")
        }.damagePhotos
    }

    /**
     * The reply from raw is discarded, so only an exception from raw signals failure, and the id
     * goes in the body rather than the path.
     */
    suspend fun closeHandover(id: String) {
        raw("handovers", "PATCH", emptyMap(), bkJson.encodeToJsonElement(IdB(id)))
    }

    // ── Settings Direct ──────────────────────────────────────────────────────

    suspend fun settings(): DirectSettings {
        val response = raw("settings", "GET", emptyMap(), null)
        return try {
            bkJson.decodeFromString<DirectSettings>(response)
        } catch (e: SerializationException) {
            throw ApiError.Decoding(e.message ?: "")
        } catch (e: IllegalArgumentException) {
            throw ApiError.Decoding(e.message ?: "")
        }
    }

    /**
     * The result is DirectSettings decoded from the reply, not the DirectSettingsBody that was
     * sent.
     */
    suspend fun saveSettings(s: DirectSettingsBody): DirectSettings {
        val response = raw(
            "settings",
            "PATCH",
            emptyMap(),
            bkJson.encodeToJsonElement(s)
        )
        return try {
            bkJson.decodeFromString<DirectSettings>(response)
        } catch (e: SerializationException) {
            throw ApiError.Decoding(e.message ?: "")
        } catch (e: IllegalArgumentException) {
            throw ApiError.Decoding(e.message ?: "")
        }
    }

    /** Stato opt-in Direct (sola lettura). */
    suspend fun directBooking(): DirectBookingOptIn {
        // This GET on a sub-path of settings is decoded into its own type, separate from
        // DirectSettings.
        val response = raw("settings/direct-booking", "GET", emptyMap(), null)
        return try {
            bkJson.decodeFromString<DirectBookingOptIn>(response)
        } catch (e: SerializationException) {
            throw ApiError.Decoding(e.message ?: "")
        } catch (e: IllegalArgumentException) {
            throw ApiError.Decoding(e.message ?: "")
        }
    }

    /*
     * Wraps the rental backend's endpoints for the direct-booking opt-in, rental contracts, their PDF
     * and handover-report links, and the contract terms. Every method takes the same path: it passes a
     * path, HTTP method, query map and optional JSON body to raw, gets back response text, and decodes
     * that text with bkJson. A SerializationException or IllegalArgumentException raised while
     * decoding is rethrown as ApiError.Decoding with its message, or an empty string when the message
     * is null. Errors thrown by raw itself pass through untouched. The methods share no state, so they
     * can be called in any order.
     */
    /** Per-machine direct booking opt-in (PATCH settings/direct-booking). */
    suspend fun setDirectBooking(rental: Boolean): DirectBookingOptIn {
        // The rental boolean is sent wrapped in a DirectBookingPatch.Flag inside the patch body,
        // not as a field of the patch itself.
        val text = raw(
            "settings/direct-booking", "PATCH", emptyMap(),
            bkJson.encodeToJsonElement(
                DirectBookingPatch.serializer(), DirectBookingPatch(DirectBookingPatch.Flag(rental))),
        )
        // Malformed or unexpected responses surface as ApiError.Decoding.
        return try {
            bkJson.decodeFromString(DirectBookingOptIn.serializer(), text)
        } catch (e: SerializationException) {
            throw ApiError.Decoding(e.message ?: "")
        } catch (e: IllegalArgumentException) {
            throw ApiError.Decoding(e.message ?: "")
        }
    }

    /** The contract for the request (GET requests/{id}/contract). */
    suspend fun contract(requestId: String): RentalContract {
        // Sends appLocale() as the locale query parameter. contractAction and signOnsite send it
        // too, so all three contract calls make their request with the same locale.
        val text = raw("requests/$requestId/contract", "GET",
            mapOf("locale" to appLocale()), null)
        return try {
            bkJson.decodeFromString(RentalContract.serializer(), text)
        } catch (e: SerializationException) {
            throw ApiError.Decoding(e.message ?: "")
        } catch (e: IllegalArgumentException) {
            throw ApiError.Decoding(e.message ?: "")
        }
    }

    /** Posts a contract action ({ action, reason? }). */
    suspend fun contractAction(requestId: String, action: String, reason: String? = null): RentalContract {
        // Posts to the same path as the contract GET, and the server's reply is decoded as the
        // updated RentalContract; reason defaults to null when the caller omits it.
        val text = raw("requests/$requestId/contract", "POST",
            mapOf("locale" to appLocale()),
            bkJson.encodeToJsonElement(ContractActionB.serializer(), ContractActionB(action, reason)))
        return try {
            bkJson.decodeFromString(RentalContract.serializer(), text)
        } catch (e: SerializationException) {
            throw ApiError.Decoding(e.message ?: "")
        } catch (e: IllegalArgumentException) {
            throw ApiError.Decoding(e.message ?: "")
        }
    }

    /** Signs the contract on the device with the given signature PNG. */
    suspend fun signOnsite(
        requestId: String, pngBase64: String, version: String,
        contractHash: String?, signerName: String?,
    ): RentalContract {
        val text = raw(
            "requests/$requestId/contract", "POST",
            mapOf("locale" to appLocale()),
            bkJson.encodeToJsonElement(
                SignB.serializer(),
                SignB("sign_onsite", pngBase64, true, true, version, contractHash, signerName),
            ),
        )
        return try {
            bkJson.decodeFromString(RentalContract.serializer(), text)
        } catch (e: SerializationException) {
            throw ApiError.Decoding(e.message ?: "")
        } catch (e: IllegalArgumentException) {
            throw ApiError.Decoding(e.message ?: "")
        }
    }

    /** Contract PDF URL (GET requests/{id}/contract/pdf). */
    suspend fun contractPdf(requestId: String): String {
        val text = raw("requests/$requestId/contract/pdf", "GET", emptyMap(), null)
        val response = try {
            // Only the url field of UrlR is returned; the PDF itself is never fetched here.
            bkJson.decodeFromString(UrlR.serializer(), text)
        } catch (e: SerializationException) {
            throw ApiError.Decoding(e.message ?: "")
        } catch (e: IllegalArgumentException) {
            throw ApiError.Decoding(e.message ?: "")
        }
        return response.url
    }

    /** Handover report URL of the given kind (GET requests/{id}/contract/report). */
    suspend fun handoverReport(requestId: String, kind: String): String {
        // kind is the only query parameter; unlike the contract calls, no locale is sent.
        val text = raw("requests/$requestId/contract/report", "GET", mapOf("kind" to kind), null)
        val response = try {
            bkJson.decodeFromString(UrlR.serializer(), text)
        } catch (e: SerializationException) {
            throw ApiError.Decoding(e.message ?: "")
        } catch (e: IllegalArgumentException) {
            throw ApiError.Decoding(e.message ?: "")
        }
        return response.url
    }

    suspend fun contractTerms(): ContractTermsPayload {
        // Takes no arguments, no query and no body, so every call makes the same request.
        val text = raw("contract-terms", "GET", emptyMap(), null)
        return try {
            bkJson.decodeFromString(ContractTermsPayload.serializer(), text)
        } catch (e: SerializationException) {
            throw ApiError.Decoding(e.message ?: "")
        } catch (e: IllegalArgumentException) {
            throw ApiError.Decoding(e.message ?: "")
        }
    }

    /*
     * Each call builds a request from a path, an HTTP method, a query map and an optional JSON body
     * encoded with bkJson, then passes it to raw, which returns the response as a string. That string
     * is decoded into a response type, and some calls return only one field of a wrapper type. Any
     * decoding failure becomes ApiError.Decoding carrying the exception message, or an empty string
     * when the message is null.
     */
    /**
     * Holds no fields, so calls share no state and can run in any order.
     */
    // Termini contrattuali (/contract-terms).
    suspend fun saveContractTerms(terms: ContractTerms): ContractTermsPayload {
        val raw = raw("contract-terms", method = "PUT", query = emptyMap(), body = bkJson.encodeToJsonElement(ContractTerms.serializer(), terms))
        // Both exception types are caught so every decode failure reaches callers as the same
        // ApiError.Decoding.
        return try { bkJson.decodeFromString<ContractTermsPayload>(raw) } catch (e: SerializationException) { throw ApiError.Decoding(e.message ?: "") } catch (e: IllegalArgumentException) { throw ApiError.Decoding(e.message ?: "") }
    }

    // Chat (/chat). Lista thread, dettaglio, invia messaggio o apri conversazione.
    suspend fun threads(): List<ChatThread> {
        val raw = raw("chat", method = "GET", query = emptyMap(), body = null)
        val r = try { bkJson.decodeFromString<ChatsR>(raw) } catch (e: SerializationException) { throw ApiError.Decoding(e.message ?: "") } catch (e: IllegalArgumentException) { throw ApiError.Decoding(e.message ?: "") }
        // The ChatsR wrapper is dropped and only its thread list is returned.
        return r.threads
    }

    suspend fun chat(threadId: String): ChatDetail {
        // threadId goes into the path exactly as given, with no encoding or check.
        val raw = raw("chat/$threadId", method = "GET", query = emptyMap(), body = null)
        try { return bkJson.decodeFromString<ChatDetail>(raw) } catch (e: SerializationException) { throw ApiError.Decoding(e.message ?: "") } catch (e: IllegalArgumentException) { throw ApiError.Decoding(e.message ?: "") }
    }

    // Senza threadId il messaggio apre una nuova conversazione con contract "admin_operator".
    suspend fun send(threadId: String?, body: String): String? {
        // The second argument depends on threadId: send(null, "Ciao") sends a null thread with
        // "admin_operator", while send("t1", "Ciao") sends "t1" with null.
        val r = raw("chat", method = "POST", query = emptyMap(), body = bkJson.encodeToJsonElement(SendB.serializer(), SendB(
            threadId,
            if (threadId == null) "admin_operator" else null,
            body)))
        // Returning the threadId from the response lets a caller that passed null learn the id of
        // the new conversation.
        try { return bkJson.decodeFromString<SendR>(r).threadId } catch (e: SerializationException) { throw ApiError.Decoding(e.message ?: "") } catch (e: IllegalArgumentException) { throw ApiError.Decoding(e.message ?: "") }
    }

    // Recap servizi (/service-recap).

    /** Invia l'azione sul recap [id]. Ritorna il recap. */
    suspend fun answerRecap(id: String, action: String, serviceId: String? = null, note: String? = null): ServiceRecap {
        // serviceId and note default to null and are passed through unchanged, so callers can omit
        // them.
        val r = raw("service-recap/$id", method = "POST", query = emptyMap(), body = bkJson.encodeToJsonElement(RecapB.serializer(),
            RecapB(action, serviceId, note)))
        try { return bkJson.decodeFromString<RecapR>(r).recap } catch (e: SerializationException) { throw ApiError.Decoding(e.message ?: "") } catch (e: IllegalArgumentException) { throw ApiError.Decoding(e.message ?: "") }
    }

    // Partner (/ext/counterparts).
    suspend fun counterparts(): CounterpartsResponse {
        // Every call sends the fixed query all=1, and callers cannot change it.
        val raw = raw("ext/counterparts", method = "GET", query = mapOf("all" to "1"), body = null)
        return try { bkJson.decodeFromString<CounterpartsResponse>(raw) } catch (e: SerializationException) {
            throw ApiError.Decoding(e.message ?: "")
        } catch (e: IllegalArgumentException) {
            throw ApiError.Decoding(e.message ?: "")
        }
    }

    // Crea un partner (POST /ext/counterparts).
    suspend fun createCounterpart(body: CounterpartBody): Counterpart {
        val raw = raw("ext/counterparts", method = "POST", query = emptyMap(),
            body = bkJson.encodeToJsonElement(CounterpartBody.serializer(), body))
        // Only the created partner inside the CounterpartR wrapper is returned.
        try { return bkJson.decodeFromString<CounterpartR>(raw).counterpart } catch (e: SerializationException) {
            throw ApiError.Decoding(e.message ?: "")
        } catch (e: IllegalArgumentException) {
            throw ApiError.Decoding(e.message ?: "")
        }
    }

    /*
     * Every call passes a path, an HTTP verb, a query map and an optional JSON body to raw, then
     * decodes the reply text with bkJson. Any decoder failure is rethrown as ApiError.Decoding, using
     * its message or an empty string, so callers see one error type for unreadable replies. Some
     * replies arrive wrapped (CounterpartR, ExtRentalResponse), and the method returns only the inner
     * object. The delete and archive calls discard the reply. The class holds no state, so calls need
     * no order.
     */
    // Calls that create, read, update, delete and collect external rentals,
    // plus the counterpart update and archive and the rental accounting query.
    // Each call builds its request, sends it through raw and decodes the reply.
    // ─── Counterpart ───────────────────────────────────────────────────
    suspend fun updateCounterpart(id: String, body: CounterpartBody): Counterpart {
        // The body is encoded to a JsonElement rather than a string and handed to raw, which sends
        // it with the PATCH.
        val text = raw("ext/counterparts/$id", "PATCH", emptyMap(),
            bkJson.encodeToJsonElement(CounterpartBody.serializer(), body))
        val response = try {
            bkJson.decodeFromString(CounterpartR.serializer(), text)
        } catch (e: SerializationException) {
            throw ApiError.Decoding(e.message ?: "")
        } catch (e: IllegalArgumentException) {
            throw ApiError.Decoding(e.message ?: "")
        }
        return response.counterpart
    }
    // With restore set the server restores the archived counterpart instead.
    suspend fun archiveCounterpart(id: String, restore: Boolean = false) {
        // When restore is true the query carries restore=1. Otherwise the query is empty and the
        // DELETE archives the counterpart.
        raw("ext/counterparts/$id", "DELETE",
            if (restore) mapOf("restore" to "1") else emptyMap(), null)
    }
    suspend fun extRentals(month: String): ExtRentalsResponse {
        // The month string goes into the query unchanged. Its format is not checked here.
        val text = raw("ext/services", "GET", mapOf("month" to month), null)
        try {
            // This reply is decoded as a whole, not unwrapped like the single-rental calls.
            return bkJson.decodeFromString(ExtRentalsResponse.serializer(), text)
        } catch (e: SerializationException) {
            throw ApiError.Decoding(e.message ?: "")
        } catch (e: IllegalArgumentException) {
            throw ApiError.Decoding(e.message ?: "")
        }
    }
    suspend fun extRental(id: String): ExtRental {
        val text = raw("ext/services/$id", "GET", emptyMap(), null)
        val response = try {
            bkJson.decodeFromString(ExtRentalResponse.serializer(), text)
        } catch (e: SerializationException) {
            throw ApiError.Decoding(e.message ?: "")
        } catch (e: IllegalArgumentException) {
            throw ApiError.Decoding(e.message ?: "")
        }
        // Only the service field of the wrapper is returned to the caller.
        return response.service
    }
    suspend fun createExtRental(body: ExtRentalBody): ExtRental {
        val text = raw("ext/services", "POST", emptyMap(),
            bkJson.encodeToJsonElement(ExtRentalBody.serializer(), body))
        val response = try {
            bkJson.decodeFromString(ExtRentalResponse.serializer(), text)
        } catch (e: SerializationException) {
            throw ApiError.Decoding(e.message ?: "")
        } catch (e: IllegalArgumentException) {
            throw ApiError.Decoding(e.message ?: "")
        }
        return response.service
    }
    suspend fun updateExtRental(id: String, body: ExtRentalBody): ExtRental {
        val text = raw("ext/services/$id", "PATCH", emptyMap(),
            bkJson.encodeToJsonElement(ExtRentalBody.serializer(), body))
        val response = try {
            bkJson.decodeFromString(ExtRentalResponse.serializer(), text)
        } catch (e: SerializationException) {
            throw ApiError.Decoding(e.message ?: "")
        } catch (e: IllegalArgumentException) {
            throw ApiError.Decoding(e.message ?: "")
        }
        return response.service
    }
    suspend fun deleteExtRental(id: String) {
        // The reply is never decoded, so this call cannot raise ApiError.Decoding.
        raw("ext/services/$id", "DELETE", emptyMap(), null)
    }
    suspend fun collectExtRental(id: String, amount: Double? = null): ExtRental {
        // An AmountB body is always sent, even when amount is null.
        val text = raw("ext/services/$id/collect", "POST", emptyMap(),
            bkJson.encodeToJsonElement(AmountB.serializer(), AmountB(amount)))
        val response = try {
            bkJson.decodeFromString(ExtRentalResponse.serializer(), text)
        } catch (e: SerializationException) {
            throw ApiError.Decoding(e.message ?: "")
        } catch (e: IllegalArgumentException) {
            throw ApiError.Decoding(e.message ?: "")
        }
        return response.service
    }

    suspend fun accounting(year: Int, month: String?, filter: String): RentalAccounting {
        // The query is built in order: year first, then month only when it is non-null, then
        // filter. For example, year 7, month null and filter "x" send {year=7, filter=x}.
        val q = mutableMapOf("year" to year.toString())
        month?.let { q["month"] = it }
        q["filter"] = filter
        val text = raw("ext/accounting", "GET", q, null)
        try {
            // The accounting reply is decoded directly into RentalAccounting with no wrapper.
            return bkJson.decodeFromString(RentalAccounting.serializer(), text)
        } catch (e: SerializationException) {
            throw ApiError.Decoding(e.message ?: "")
        } catch (e: IllegalArgumentException) {
            throw ApiError.Decoding(e.message ?: "")
        }
    }

    /** The whole year with no filter. */
    suspend fun accounting(year: Int): RentalAccounting = accounting(year, null, "all")

    companion object {
        /** The text a screen shows for [e]: its userMessage. */
        fun errorMessage(e: Throwable): String = e.userMessage()
    }

    /** One month (`YYYY-MM`) of its year, with [filter]. */
    suspend fun accountingMonth(yearMonth: String, filter: String): RentalAccounting =
        accounting(yearMonth.take(4).toInt(), yearMonth, filter)

    /*
     * Posts a settlement for a service and party to the accounting endpoint, and declares serializable
     * JSON body shapes.
     */
    /**
     * Encodes serviceId and party as a SettleB element through bkJson, then sends it via raw as a
     * POST with no query parameters; raw's result is discarded.
     */
    suspend fun settle(serviceId: String, party: String) {
        raw("ext/accounting/settle", "POST", query = emptyMap(),
            body = bkJson.encodeToJsonElement(SettleB.serializer(), SettleB(serviceId, party)))
    }

    @Serializable
    private data class ActionB(val action: String)

    @Serializable
    private data class AmountB(val amount: Double?)

    @Serializable
    private data class BlocksR(val blocks: List<UnitBlock>)

    @Serializable
    private data class ChatsR(val threads: List<ChatThread>)

    /**
     * Request body for a closure running from "from" to "to"; modelId and reason may be null.
     */
    @Serializable private data class CloseB(val modelId: String?, val from: String, val to: String, val reason: String?)
    /**
     * Response wrapper: the closure list arrives under a "closures" key.
     */
    @Serializable private data class ClosuresR(val closures: List<Closure>)
    @Serializable private data class ContractActionB(val action: String, val reason: String? = null)

    /*
     * Private kotlinx.serialization wrappers for single-field JSON bodies.
     */
    /**
     * The property name of each wrapper becomes the only JSON key.
     */
    @Serializable private data class CounterpartR(val counterpart: Counterpart)
    @Serializable private data class DamagePhotoB(val imageBase64: String, val damageId: String)
    @Serializable private data class DamagePhotosR(val damagePhotos: Int)
    @Serializable private data class DaysR(val days: List<CalendarDay>)

    /*
     * Declares payload shapes for kotlinx.serialization.
     */
    // Private serializable payload types: one holding a list of delivery places and one holding
    // the fields of an error response.
    /**
     * Places has no default, so decoding fails when that field is absent.
     */
    @Serializable
    private data class DeliveryPlacesR(val places: List<DeliveryPlace>)

    /**
     * Every field defaults to null, so decoding accepts any subset of these fields.
     */
    @Serializable
    private data class ErrorPayload(
        val error: String? = null,
        val message: String? = null,
        val available: Int? = null,
        val quantity: Int? = null,
        val minNet: Double? = null,
        val maxNet: Double? = null,
    )

    /*
     * Holds two private kotlinx-serialization body classes, visible only inside ApiClient.
     */
    // Private serializable request bodies: an exclusion and an offer.
    @Serializable private data class ExclusionB(val modelId: String, val excluded: Boolean)

    /**
     * net and confirmLowPrice default to null, so only inventoryId is required.
     */
    @Serializable private data class GaraOfferB(
        val inventoryId: String,
        val net: Double? = null,
        val confirmLowPrice: Boolean? = null,
    )

    /*
     * Declares serializable payload shapes that only ApiClient can use.
     */
    // Private serializable nested classes HandoverB, HandoverR and IdB carry handover and identifier data.
    @Serializable private data class IdB(val id: String)
    /**
     * Only unitId, km and fuelLevel may be null; damages must always be present, though it may be
     * empty.
     */
    @Serializable private data class HandoverB(val requestId: String, val kind: String, val unitId: String?, val km: Int?, val fuelLevel: Int?, val damages: List<Damage>)
    @Serializable private data class HandoverR(val handover: Handover)

    /*
     * Private serializable body wrappers for a model list, one model, a media URL and a base64 image.
     */
    // --- Body DTOs ---
    @Serializable
    private data class ModelsR(val models: List<RentalModel>)

    @Serializable
    private data class ModelR(val model: RentalModel)

    @Serializable
    private data class MediaR(val url: String)

    @Serializable
    private data class MediaB(val imageBase64: String)

    /**
     * Upload outcomes are closed to these three cases, so a when over them needs no else branch;
     * only AutoStopped may carry no text.
     */
    sealed class UploadResult {
        data object Ok : UploadResult()
        data class AutoStopped(val reason: String?) : UploadResult()
        data class Failed(val message: String) : UploadResult()
    }

    data class PhotoView(val presetSlug: String, val label: String, val caption: String?, val isOptional: Boolean)

    /**
     * The locale is null unless a caller supplies one.
     */
    @Serializable
    private data class PushBody(val platform: String?, val token: String, val locale: String? = null)

    @Serializable
    private data class PlaceZoneB(val placeSlug: String, val net: Double)

    @Serializable
    private data class PasswordB(val password: String)

    @Serializable
    private data class PhotosR(val photos: Int)

    /*
     * Nested private serializable types, usable only inside ApiClient.
     */
    // Request and response bodies exchanged with the rental backend.
    @Serializable
    private data class RangeB(val from: String, val to: String, val reason: String?)

    /**
     * Only action is required; serviceId and note default to null.
     */
    @Serializable
    private data class RecapB(
        val action: String,
        val serviceId: String? = null,
        val note: String? = null,
    )

    /**
     * Wraps a ServiceRecap under the JSON key recap.
     */
    @Serializable
    private data class RecapR(val recap: ServiceRecap)

    /*
     * Holds private serializable shapes for a rental-request list reply, an outgoing message body and
     * its send reply.
     */
    @Serializable
    private data class RequestsR(val requests: List<RentalRequest>)

    @Serializable
    private data class SendB(
        val threadId: String?,
        val kind: String?,
        val body: String
    )

    /**
     * The null default lets a reply without threadId still decode.
     */
    @Serializable
    private data class SendR(
        val ok: Boolean,
        val threadId: String? = null
    )

    /*
     * Private serializable request bodies, each encoded with one field per constructor property.
     */
    // Private request bodies for settling, signing and status updates.
    @Serializable
    private data class SettleB(val serviceId: String, val party: String)
    /**
     * The nullable contractHash and signerName have no defaults, so every caller must pass them,
     * even as null.
     */
    @Serializable
    private data class SignB(
        val action: String, val signaturePngBase64: String,
        val acceptAll: Boolean, val acceptSpecific: Boolean, val version: String,
        val contractHash: String?, val signerName: String?
    )
    @Serializable
    private data class StatusB(val status: String)

    /*
     * Holds private serializable classes mapping JSON objects to a voucher, a url, and a unit record.
     */
    @Serializable private data class VoucherR(val voucher: RentalVoucher)
    @Serializable private data class UrlR(val url: String)
    /**
     * color and year default to null, so JSON input may omit them.
     */
    @Serializable private data class UnitB(val modelId: String, val plate: String, val color: String? = null, val year: Int? = null)

    /**
     * Serializable wrapper that holds a zones list of DeliveryZone.
     */
    @Serializable private data class ZonesR(val zones: List<DeliveryZone>)
    @Serializable private data class ZonePlaceB(val id: String, val placeSlug: String)
    /**
     * active and net default to null, so either can be given alone with id.
     */
    @Serializable private data class ZonePatchB(val id: String, val active: Boolean? = null, val net: Double? = null)
}
