/*
 * Serializable move tying a request and model to a time; quantity may be omitted and defaults to
 * null.
 */
package it.selvitro.rental.data

import kotlinx.serialization.Serializable

@Serializable
data class CalendarMove(
    val ref: String,
    val requestId: String,
    val modelId: String,
    val at: String,
    val quantity: Int? = null
)
