package it.selvitro.rental.data

import kotlinx.serialization.Serializable

object ApiClient {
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
