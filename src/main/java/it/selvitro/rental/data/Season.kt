/*
 * Serializable record of a priced season: its date range, per-day nets by minimum stay and an
 * optional half-day net.
 */
package it.selvitro.rental.data

import kotlinx.serialization.Serializable

@Serializable
data class Season(
    val id: String? = null,
    val name: String,
    val dateFrom: String,
    val dateTo: String,
    val tiers: List<RateTier>,
    val halfDayNet: Double? = null,
)
