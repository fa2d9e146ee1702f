/*
 * Serializable zone entry; placeSlug is optional and defaults to null when absent.
 */
package it.selvitro.rental.data

import kotlinx.serialization.Serializable

@Serializable
data class DeliveryZone(
    val id: String,
    val name: String,
    val kind: String,
    val net: Double,
    val active: Boolean,
    val placeSlug: String? = null,
)
