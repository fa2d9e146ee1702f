/*
 * Serializable pair of ref and an optional pickupAt, which defaults to null when absent.
 */
package it.selvitro.rental.data

import kotlinx.serialization.Serializable

@Serializable
data class ClosureConflict(
    val ref: String,
    val pickupAt: String? = null,
)
