package it.selvitro.rental.data

import kotlinx.serialization.Serializable

// Riferimento consegna/ritiro; tutti i campi sono opzionali.
@Serializable
data class DeliveryRef(
    val zoneId: String? = null,
    val address: String? = null,
    val mode: String? = null,
    val place: String? = null,
    val net: Double? = null,
    val trips: Int? = null,
    val label: String? = null
)
