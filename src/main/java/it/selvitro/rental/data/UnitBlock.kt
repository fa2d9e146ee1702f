/*
 * Serializable record of a unit block with a from/to range and an optional reason.
 */
package it.selvitro.rental.data

import kotlinx.serialization.Serializable

@Serializable
data class UnitBlock(
    val id: String,
    val from: String,
    val to: String,
    val reason: String? = null,
)
