/*
 * Serializable record of one vehicle handover, read from JSON with snake_case keys.
 */
package it.selvitro.rental.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id and kind must be present; the other fields default to null or an empty photo list.
 */
@Serializable
data class Handover(
    val id: String,
    val kind: String,
    @SerialName("unit_id") val unitId: String? = null,
    val km: Int? = null,
    @SerialName("fuel_level") val fuelLevel: Int? = null,
    val photos: List<String> = emptyList(),
    val damages: List<Damage>? = null,
    @SerialName("customer_ack_at") val customerAckAt: String? = null,
)
