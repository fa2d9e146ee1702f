/*
 * Declares serializable payload shapes that only ApiClient can use.
 */
package it.selvitro.rental.data

import kotlinx.serialization.Serializable

// Private serializable nested classes HandoverB, HandoverR and IdB carry handover and identifier data.
class ApiClient {
    @Serializable private data class IdB(val id: String)
    /**
     * Only unitId, km and fuelLevel may be null; damages must always be present, though it may be
     * empty.
     */
    @Serializable private data class HandoverB(val requestId: String, val kind: String, val unitId: String?, val km: Int?, val fuelLevel: Int?, val damages: List<Damage>)
    @Serializable private data class HandoverR(val handover: Handover)
}
