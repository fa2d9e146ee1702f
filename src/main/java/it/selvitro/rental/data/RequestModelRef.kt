/*
 * Serializable reference to a model, given by id, name and kind.
 */
package it.selvitro.rental.data

import kotlinx.serialization.Serializable

@Serializable
data class RequestModelRef(
    val id: String,
    val name: String,
    val kind: String,
)
