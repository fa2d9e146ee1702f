package it.selvitro.rental.data

import kotlinx.serialization.Serializable

/** Giorno del calendario flotta. */
@Serializable
data class CalendarDay(
    val date: String,
    val models: List<CalendarModelDay>,
    val pickups: List<CalendarMove> = emptyList(),
    val returns: List<CalendarMove> = emptyList(),
)
