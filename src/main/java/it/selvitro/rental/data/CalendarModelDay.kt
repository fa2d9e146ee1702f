/*
 * Serializable per-model day entry holding total count, remaining count and a closed flag.
 */
package it.selvitro.rental.data

import kotlinx.serialization.Serializable

@Serializable
data class CalendarModelDay(
    val modelId: String,
    val name: String,
    val total: Int,
    val left: Int,
    val closed: Boolean
)
