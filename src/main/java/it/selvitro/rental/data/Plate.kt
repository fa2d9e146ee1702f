/*
 * Serializable plate record; missing color and year decode as null.
 */
package it.selvitro.rental.data

import kotlinx.serialization.Serializable

@Serializable
data class Plate(
    val id: String,
    val plate: String,
    val status: UnitStatus,
    val color: String? = null,
    val year: Int? = null,
)
