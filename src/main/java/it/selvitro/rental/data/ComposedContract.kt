package it.selvitro.rental.data

import kotlinx.serialization.Serializable

/** The contract text in the customer's language, with the dates filled in; version is what a signature accepts. */
@Serializable
data class ComposedContract(
    val version: String,
    val title: String? = null,
    val clauses: List<Clause> = emptyList(),
) {
    @Serializable
    data class Clause(val title: String? = null, val body: String = "")
}
