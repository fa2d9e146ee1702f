/*
 * Serializable record of one offer on a job, holding its status plus optional pricing, quantity
 * and partner details.
 */
package it.selvitro.rental.data

import kotlinx.serialization.Serializable

/**
 * Only jobId, offerId and status lack defaults, so decoding fails if any of them is missing.
 */
@Serializable
data class MyGaraOffer(
    val jobId: String,
    val offerId: String,
    val inventoryId: String? = null,
    val net: Double? = null,
    val status: GaraOfferStatus,
    val lossReason: String? = null,
    val summary: String? = null,
    val origin: String? = null,
    val partnerName: String? = null,
    val maxNet: Double? = null,
    val quantity: Int? = null,
)
