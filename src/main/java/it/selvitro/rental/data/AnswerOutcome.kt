/*
 * Serializable result with an outcome string and an optional message, null by default.
 */
package it.selvitro.rental.data

import kotlinx.serialization.Serializable

@Serializable
data class AnswerOutcome(val outcome: String, val message: String? = null)
