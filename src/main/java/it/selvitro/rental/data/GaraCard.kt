/*
 * Holds one job card as a kotlinx-serializable value: only jobId and date are required, and every
 * other field falls back to null or an empty candidate list.
 */
package it.selvitro.rental.data

import kotlinx.serialization.Serializable

/**
 * Because of those defaults, decoding still succeeds when the input leaves out any key other than
 * jobId and date.
 */
@Serializable
data class GaraCard(
    val jobId: String,
    val origin: String? = null,
    val kind: String? = null,
    val category: String? = null,
    val partnerName: String? = null,
    val date: String,
    val time: String? = null,
    val endTime: String? = null,
    val endDate: String? = null,
    val pax: Int? = null,
    val placeName: String? = null,
    val days: Int? = null,
    val deliveryName: String? = null,
    val note: String? = null,
    val responseDeadline: String? = null,
    val expiresAt: String? = null,
    val exclusiveUntil: String? = null,
    val candidates: List<GaraCandidate> = emptyList(),
    val maxNet: Double? = null,
    val quantity: Int? = null,
)
