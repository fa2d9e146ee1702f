package it.selvitro.rental.data

import kotlinx.serialization.Serializable

// --- Flotta ----------------------------------------------------------------------

@Serializable data class ExtRentalsResponse(
    val services: List<ExtRental> = emptyList(),
    val ready: Boolean = true,
)
