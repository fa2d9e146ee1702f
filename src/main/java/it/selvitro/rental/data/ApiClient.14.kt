/*
 * Holds two private kotlinx-serialization body classes, visible only inside ApiClient.
 */
package it.selvitro.rental.data

import kotlinx.serialization.Serializable

// Private serializable request bodies: an exclusion and an offer.
class ApiClient {

    @Serializable private data class ExclusionB(val modelId: String, val excluded: Boolean)

    /**
     * net and confirmLowPrice default to null, so only inventoryId is required.
     */
    @Serializable private data class GaraOfferB(
        val inventoryId: String,
        val net: Double? = null,
        val confirmLowPrice: Boolean? = null,
    )
}
