/*
 * Converts between ISO date keys, offset timestamps and localized labels, judging every calendar
 * day in the Rome zone. The parsing helpers return null on bad input, and the key-based functions
 * then hand back the input key unchanged. rentalDays instead falls back to one day whenever a
 * timestamp is missing, invalid or out of order.
 */
package it.selvitro.rental.data

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale
import kotlin.math.ceil
import kotlin.math.max

/** Pure date helpers. Dates are ISO `yyyy-MM-dd` strings. */
object Dates {
    /** Time zone in which days are judged, including "today". */
    val rome: ZoneId = ZoneId.of("Europe/Rome")

    fun parse(key: String?): LocalDate? =
        key?.let { runCatching { LocalDate.parse(it) }.getOrNull() }

    fun today(now: Instant = Instant.now()): String =
        now.atZone(rome).toLocalDate().toString()

    /**
     * Unparsable keys come back unchanged, so adding(1, "bad") returns "bad".
     */
    fun adding(days: Int, key: String): String =
        parse(key)?.plusDays(days.toLong())?.toString() ?: key

    /**
     * Month arithmetic clamps to the last valid day: 2024-01-31 plus one month is 2024-02-29.
     */
    fun addingMonths(months: Int, key: String): String =
        parse(key)?.plusMonths(months.toLong())?.toString() ?: key

    private fun cap(s: String) = s.replaceFirstChar { it.titlecase(Locale.getDefault()) }

    /** Weekday, day and abbreviated month — short calendar label. */
    fun short(key: String): String {
        val d = parse(key) ?: return key
        // Dots that some locales put after abbreviations are dropped before the first letter is
        // capitalized.
        return cap(d.format(DateTimeFormatter.ofPattern("EEE d MMM", Locale.getDefault()))
            .replace(".", ""))
    }

    fun month(key: String): String {
        val d = parse(key) ?: return key
        // LLLL is the standalone full month form, which some locales spell differently from the
        // in-date form.
        return cap(d.format(DateTimeFormatter.ofPattern("LLLL yyyy", Locale.getDefault())))
    }

    /** ISO timestamp with offset → Instant, or null when missing or invalid. */
    fun instant(iso: String?): Instant? =
        iso?.let { runCatching { OffsetDateTime.parse(it).toInstant() }.getOrNull() }

    fun dayOf(iso: String?): String? = instant(iso)?.atZone(rome)?.toLocalDate()?.toString()

    fun clock(iso: String?): String? =
        instant(iso)?.atZone(rome)?.format(DateTimeFormatter.ofPattern("HH:mm"))

    /** Short day label followed by "· HH:mm" for a timestamp. */
    fun shortWithTime(iso: String?): String? {
        val day = dayOf(iso) ?: return null
        // clock parses the same timestamp, so it is non-null once dayOf has succeeded.
        return "${short(day)} · ${clock(iso)}"
    }

    /** Rounded-up 24h periods between pickup and return (minimum 1). */
    fun rentalDays(pickup: String?, ret: String?): Int {
        val a = instant(pickup) ?: return 1
        val b = instant(ret) ?: return 1
        // Equal or reversed timestamps count as one day, just like missing ones.
        if (!b.isAfter(a)) return 1
        // Shift each instant by its Rome offset so periods follow local wall-clock time.
        fun localSeconds(i: Instant) = i.epochSecond + rome.rules.getOffset(i).totalSeconds
        // Divides seconds by 86400 to get fractional days: 49 hours gives about 2.04, which ceil
        // turns into 3.
        val days = (localSeconds(b) - localSeconds(a)) / 86400.0
        return max(1, ceil(days).toInt())
    }

    /** Localized weekday name for ISO `iso` (1 = Monday … 7 = Sunday), without
     *  dots; other values are returned as the number itself. */
    fun dayName(iso: Int, style: TextStyle = TextStyle.SHORT_STANDALONE): String {
        if (iso !in 1..7) return iso.toString()
        val name = DayOfWeek.of(iso).getDisplayName(style, Locale.getDefault())
        return cap(name.replace(".", ""))
    }
}
