/*
 * Every call passes a path, an HTTP verb, a query map and an optional JSON body to raw, then
 * decodes the reply text with bkJson. Any decoder failure is rethrown as ApiError.Decoding, using
 * its message or an empty string, so callers see one error type for unreadable replies. Some
 * replies arrive wrapped (CounterpartR, ExtRentalResponse), and the method returns only the inner
 * object. The delete and archive calls discard the reply. The class holds no state, so calls need
 * no order.
 */
package it.selvitro.rental.data

import it.selvitro.core.model.bkJson
import kotlinx.serialization.SerializationException

// Calls that create, read, update, delete and collect external rentals,
// plus the counterpart update and archive and the rental accounting query.
// Each call builds its request, sends it through raw and decodes the reply.
class ApiClient {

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
}
