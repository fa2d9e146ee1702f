package it.selvitro.rental.data

import kotlinx.serialization.Serializable

// Luogo di consegna/ritiro
@Serializable
data class DeliveryPlace(
    val slug: String,
    val name: String,
    val region: String? = null
)
