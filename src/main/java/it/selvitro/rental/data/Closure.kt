/*
 * Serializable record; modelId and reason default to null when missing from input.
 */
package it.selvitro.rental.data

import kotlinx.serialization.Serializable

@Serializable
data class Closure(
    val id: String,
    val modelId: String? = null,
    val from: String,
    val to: String,
    val reason: String? = null,
)
