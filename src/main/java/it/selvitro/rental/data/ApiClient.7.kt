/*
 * Wraps the rental backend's endpoints for the direct-booking opt-in, rental contracts, their PDF
 * and handover-report links, and the contract terms. Every method takes the same path: it passes a
 * path, HTTP method, query map and optional JSON body to raw, gets back response text, and decodes
 * that text with bkJson. A SerializationException or IllegalArgumentException raised while
 * decoding is rethrown as ApiError.Decoding with its message, or an empty string when the message
 * is null. Errors thrown by raw itself pass through untouched. The methods share no state, so they
 * can be called in any order.
 */
package it.selvitro.rental.data

import it.selvitro.core.model.bkJson
import kotlinx.serialization.SerializationException

class ApiClient {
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
        contractHash: String, signerName: String,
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
}
