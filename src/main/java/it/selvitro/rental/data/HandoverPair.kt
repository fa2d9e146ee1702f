/*
 * Serializable pair of optional check-in and check-out handovers, each defaulting to null.
 */
package it.selvitro.rental.data

import kotlinx.serialization.Serializable

@Serializable
data class HandoverPair(
    val checkIn: Handover? = null,
    val checkOut: Handover? = null,
)
