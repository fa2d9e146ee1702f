/*
 * Wraps backend endpoints for a rental calendar, closures and delivery zones. Each method passes
 * an endpoint name, an HTTP verb, query parameters and an optional JSON body built with bkJson to
 * raw, which returns the response text. Reading methods decode that text with bkJson into a
 * wrapper type and unwrap its list. They turn a SerializationException or IllegalArgumentException
 * into ApiError.Decoding with the exception message, or an empty string when there is none.
 * Writing methods ignore the response text, and the class keeps no state, so calls may run in any
 * order.
 */
package it.selvitro.rental.data

import it.selvitro.core.model.bkJson
import kotlinx.serialization.SerializationException

class ApiClient {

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
    suspend fun close(modelId: String, from: String, to: String, reason: String): ClosureResult {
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
}
