package it.selvitro.rental.data

import kotlinx.serialization.Serializable

/** Rental conditions. */
@Serializable
data class Requirements(
    val minAge: Int? = null,
    val licenceCategory: String? = null,
    val licenceYears: Int? = null,
)
