/*
 * Turns the bundled demo seed into the demo backend's live state. The seed is plain JSON in which
 * a few whole-string markers stand for times relative to the demo clock and for bundled assets,
 * so the demo always shows today's pickups, fresh requests and recent chats:
 *   "@day+3"         the Rome day key three days from today ("@day" is today, "@day-1" yesterday);
 *   "@day+3 09:30"   that day at 09:30 in Rome, as an ISO timestamp with offset;
 *   "@now-2h"        now minus two hours (units m, h, d), as an ISO timestamp;
 *   "@asset/a.jpg"   the asset a.jpg under the backend's image base.
 * Also holds the JSON tree helpers the backend works with: toAny, toJson and num.
 */
package it.selvitro.rental.data

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

object DemoSeed {
    val rome: ZoneId = Dates.rome

    /** The demo clock: the real one, so demo days agree with the app's own "today". */
    val demoNow: Instant get() = Instant.now()

    private val day = Regex("""@day(?:([+-]\d+))?(?: (\d{2}:\d{2}))?""")
    private val moment = Regex("""@now(?:([+-]\d+)([mhd]))?""")

    /** A mutable copy of the seed tree with its markers resolved against [now]. */
    fun resolve(seed: Any?, now: Instant, imageBase: String): Any? = when (seed) {
        is Map<*, *> -> seed.entries.associateTo(LinkedHashMap<String, Any?>()) { (k, v) -> k.toString() to resolve(v, now, imageBase) }
        is List<*> -> seed.mapTo(ArrayList()) { resolve(it, now, imageBase) }
        is String -> marker(seed, now, imageBase)
        else -> seed
    }

    private fun marker(s: String, now: Instant, imageBase: String): String {
        if (s.startsWith("@asset/")) return imageBase + s.removePrefix("@asset/")
        day.matchEntire(s)?.let { m ->
            val key = dayKey(m.groupValues[1].ifEmpty { "0" }.toInt(), now)
            val time = m.groupValues[2]
            return if (time.isEmpty()) key else iso(romeInstant(key, LocalTime.parse(time)))
        }
        moment.matchEntire(s)?.let { m ->
            val n = m.groupValues[1].ifEmpty { "0" }.toLong()
            val unit = when (m.groupValues[2]) { "m" -> ChronoUnit.MINUTES; "d" -> ChronoUnit.DAYS; else -> ChronoUnit.HOURS }
            return iso(now.plus(Duration.of(n, unit)))
        }
        return s
    }

    /** ISO timestamp with the Rome offset, to the second. */
    fun iso(i: Instant): String =
        i.atZone(rome).truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)

    fun instant(iso: String?): Instant? = Dates.instant(iso)

    /** The Rome day of a timestamp; "" when it can't be read. */
    fun romeDay(iso: String?): String = Dates.dayOf(iso) ?: ""

    /** Today in Rome plus [days]. */
    fun dayKey(days: Int, now: Instant): String =
        now.atZone(rome).toLocalDate().plusDays(days.toLong()).toString()

    fun addDays(days: Int, key: String): String = Dates.adding(days, key)

    fun startOfDay(key: String?): Instant? = Dates.parse(key)?.atStartOfDay(rome)?.toInstant()

    fun romeInstant(key: String, time: LocalTime): Instant =
        LocalDate.parse(key).atTime(time).atZone(rome).toInstant()
}

/** JSON as plain values: maps, lists, strings, booleans, Long for integers, Double otherwise. */
internal fun JsonElement.toAny(): Any? = when (this) {
    is JsonObject -> entries.associateTo(LinkedHashMap<String, Any?>()) { (k, v) -> k to v.toAny() }
    is JsonArray -> mapTo(ArrayList()) { it.toAny() }
    is JsonNull -> null
    is JsonPrimitive -> if (isString) content else booleanOrNull ?: longOrNull ?: content.toDouble()
}

/** The reverse of toAny; other values are written as their text. */
internal fun Any?.toJson(): JsonElement = when (this) {
    null -> JsonNull
    is JsonElement -> this
    is Map<*, *> -> JsonObject(entries.associate { (k, v) -> k.toString() to v.toJson() })
    is Iterable<*> -> JsonArray(map { it.toJson() })
    is Array<*> -> JsonArray(map { it.toJson() })
    is Boolean -> JsonPrimitive(this)
    is Number -> JsonPrimitive(this)
    else -> JsonPrimitive(toString())
}

/** A number as a Double; anything else counts as 0. */
internal fun num(v: Any?): Double = (v as? Number)?.toDouble() ?: 0.0
