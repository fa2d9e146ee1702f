package it.selvitro.rental.data

import kotlinx.serialization.Serializable

/** Fascia tariffaria: tariffa netta/giorno dall'inizio di quella fascia. */
@Serializable
data class RateTier(val minDays: Int, val netPerDay: Double)
