/*
 * Turns fleet calendar data into display values: a tone per day from summed model availability, a
 * Monday-first 42-day month grid, and month navigation and ranges, all parsed from "YYYY-MM" via
 * LocalDate.
 */
package it.selvitro.rental.data

import java.time.LocalDate

/** Logica pura calendario flotta. */
object CalendarLogic {

    enum class DayTone { None, Closed, Full, Partial, Free }

    /** Toni del calendario flotta:
     *  - tutti chiusi → closed
     *  - total 0 o left 0 → full (occupato)
     *  - 0 < left < total → partial
     *  - altrimenti → free */
    fun tone(day: CalendarDay?, modelId: String?): DayTone {
        if (day == null) return DayTone.None
        // A null modelId keeps every model, so the tone covers the whole fleet.
        val mods = day.models.filter { modelId == null || it.modelId == modelId }
        if (mods.isEmpty()) return DayTone.None
        if (mods.all { it.closed }) return DayTone.Closed
        val total = mods.sumOf { it.total }
        val left = mods.sumOf { it.left }
        // Checked before Partial, so total 5 with left 0 gives Full; closed models still count in
        // the sums.
        if (total == 0 || left == 0) return DayTone.Full
        if (left < total) return DayTone.Partial
        return DayTone.Free
    }

    /** 42 date (6 settimane) del mese YYYY-MM, con lunedì come primo giorno. */
    fun gridDays(month: String): List<String> {
        val first = LocalDate.parse("$month-01")
        val dow = first.dayOfWeek.value       // 1=lun … 7=dom
        // Example: a month starting Wednesday (dow 3) begins the grid two days earlier.
        val start = first.minusDays((dow - 1).toLong())
        return (0 until 42).map { start.plusDays(it.toLong()).toString() }
    }

    /**
     * take(7) trims the ISO date back to "YYYY-MM".
     */
    fun prevMonth(month: String): String = LocalDate.parse("$month-01").minusMonths(1).toString().take(7)
    fun nextMonth(month: String): String = LocalDate.parse("$month-01").plusMonths(1).toString().take(7)

    /** Range YYYY-MM-DD del mese */
    fun monthRange(month: String): Pair<String, String> {
        val from = LocalDate.parse("$month-01")
        val to = from.plusMonths(1).minusDays(1)
        return from.toString() to to.toString()
    }
}
