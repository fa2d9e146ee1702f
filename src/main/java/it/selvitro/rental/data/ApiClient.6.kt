/*
 * Wraps a generic request call, raw, for the handover and settings endpoints: each method passes a
 * path, an HTTP verb, a query map and an optional JSON body built with bkJson, then decodes the
 * returned text into a model. Decoding failures, whether SerializationException or
 * IllegalArgumentException, are rethrown as ApiError.Decoding carrying the original message, so
 * callers see one error type for malformed responses. Errors thrown by raw itself are not caught
 * here and pass through unchanged. The photo uploads and closeHandover take a handover id, such as
 * one from a Handover returned by openHandover.
 */
package it.selvitro.rental.data

import it.selvitro.core.model.bkJson
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.encodeToJsonElement

class ApiClient {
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
        unitId: String,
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
}
