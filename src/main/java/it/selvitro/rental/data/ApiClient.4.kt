/*
 * Wraps one `raw(path, method, query, body)` call per endpoint for a rental owner: offers on and
 * declines of gare, rental models, photo upload, fleet plates and unavailability blocks per unit.
 * Reads decode the returned text with bkJson into a wrapper type and return its single field.
 * Writes encode a small body type to a JSON element and ignore the response. Other ApiError kinds
 * reach the caller unchanged, except where offerGara turns them into a result.
 */
package it.selvitro.rental.data

import it.selvitro.core.model.bkJson
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.encodeToJsonElement

// ── Rental management (padrone) ──────────────────────────────────────────
// List+CRUD su /models, upload foto (base64 JSON), targhe flotta,
// blocchi di indisponibilità.

class ApiClient {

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

    suspend fun addBlock(unitId: String, from: String, to: String, reason: String) {
        raw(
            "units/$unitId/blocks", "POST", emptyMap(),
            bkJson.encodeToJsonElement(RangeB(from, to, reason))
        )
    }

    suspend fun removeBlock(unitId: String, blockId: String) {
        // The block id goes in the query map rather than the path, and the DELETE carries no body.
        raw("units/$unitId/blocks", "DELETE", mapOf("blockId" to blockId), null)
    }

}
