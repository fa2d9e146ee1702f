package it.selvitro.rental.data

import kotlinx.serialization.Serializable

/** Elenco (eventuale) di conflitti. */
@Serializable
data class ClosureResult(val conflicts: List<ClosureConflict>? = null)
