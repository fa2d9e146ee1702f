/*
 * Serializable zone list with excluded model ids, empty when absent.
 */
package it.selvitro.rental.data

import kotlinx.serialization.Serializable

@Serializable
data class DeliverySetup(
    val zones: List<DeliveryZone>,
    val excludedModelIds: List<String> = emptyList(),
)
