package it.selvitro.rental.data

import kotlinx.serialization.Serializable

/** A documented damage on a vehicle, with optional photos. */
@Serializable
data class Damage(
    val id: String? = null,
    val note: String,
    val photos: List<String> = emptyList(),
)
