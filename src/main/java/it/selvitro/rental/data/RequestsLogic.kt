/*
 * Derives a request's lifecycle state from its payment, answer and escalation flags, and builds
 * the display strings shown for a request. These are the filter lists, deadline countdown, urgency
 * flag, contact visibility, duration badge, period line and name initials. Each function depends
 * only on its arguments, with date parsing and formatting delegated to Dates.
 */
package it.selvitro.rental.data

import java.time.Instant
import java.util.Locale
import kotlin.math.max

/**
 * Pure request logic. Requests are grouped into three filter buckets.
 */
object RequestsLogic {

    /** Urgency window for un-answered requests, in hours. */
    const val URGENT_HOURS: Double = 10.0

    private val dead = setOf("cancelled", "refunded", "declined", "expired")

    fun state(r: RentalRequest): RequestState {
        val status = r.status.orEmpty()
        // Order matters: a paid request that is not in a dead status is Confirmed even if it could
        // still be answered. A null status counts as not dead.
        if (r.paid && status !in dead) return RequestState.Confirmed
        if (r.canAnswer) return RequestState.Open
        if (r.escalated || r.declinedAt != null) return RequestState.Escalated
        if (r.confirmedAt != null && status !in dead) return RequestState.AwaitingDeposit
        return RequestState.Closed
    }

    /**
     * Requests in the Escalated or Closed states match no filter, so they never appear in any of
     * these lists.
     */
    fun filter(all: List<RentalRequest>, f: RequestFilter): List<RentalRequest> = all.filter { r ->
        when (f) {
            RequestFilter.Open -> r.state == RequestState.Open
            RequestFilter.Awaiting -> r.state == RequestState.AwaitingDeposit
            RequestFilter.Confirmed -> r.state == RequestState.Confirmed
        }
    }

    fun instant(iso: String?): Instant? = Dates.instant(iso)

    /** Time left to respondBy as "HH:MM", or null if missing/unparseable. */
    fun countdown(respondBy: String?, now: Instant): String? {
        val target = instant(respondBy) ?: return null
        val secs = target.epochSecond - now.epochSecond
        // Seconds are truncated to whole minutes, and a past deadline is clamped to "00:00". For
        // example, 5430 s gives 90 minutes, which prints as "01:30".
        val m = max(0L, secs / 60)
        return String.format(Locale.ROOT, "%02d:%02d", m / 60, m % 60)
    }

    /** Urgent un-answered request = time-to-respond is under URGENT_HOURS. */
    fun isUrgent(respondBy: String?, now: Instant): Boolean {
        val end = instant(respondBy) ?: return false
        // The window is 36000 seconds. A deadline that has already passed gives a negative
        // difference, so the request still counts as urgent.
        return (end.epochSecond - now.epochSecond) < URGENT_HOURS * 3600
    }

    /** Phone/e-mail stay hidden until the deposit is paid. */
    fun visiblePhone(r: RentalRequest): String? = if (r.paid) r.guestPhone else null
    fun visibleEmail(r: RentalRequest): String? = if (r.paid) r.guestEmail else null

    /** Duration badge, e.g. "Mezza giornata" / "1 giorno" / "4 giorni". */
    fun durationLabel(r: RentalRequest): String {
        if (r.halfDay) return t("Mezza giornata")
        // Without a timed pickup the plain dates count, the return day left out: 2 to 5 June is 3 days.
        val days = r.pickupAt?.let { Dates.rentalDays(it, r.returnAt) }
            ?: Dates.parse(r.dateEnd)?.let { e -> Dates.parse(r.dateStart)?.let { s -> max(1, (e.toEpochDay() - s.toEpochDay()).toInt()) } } ?: 1
        return if (days == 1) t("1 giorno") else tf("%d giorni", days)
    }

    /** Period line; prefers the timed pickup/return window over the plain dates. */
    fun periodLine(r: RentalRequest): String {
        val s = Dates.shortWithTime(r.pickupAt)
        val e = Dates.shortWithTime(r.returnAt)
        if (s != null && e != null) return "$s → $e"
        val start = r.dateStart
        // When the end date equals the start date, only the start date is shown. If both dates are
        // missing, the result is an empty string.
        val end = if (r.dateEnd == r.dateStart) null else r.dateEnd
        val shortEnd = end?.let { Dates.short(it) }
        return listOfNotNull(start?.let(Dates::short), shortEnd).joinToString(" → ")
    }

    /**
     * Takes the first letters of the first two space-separated words, so "mario rossi" gives "MR".
     * A null or blank name gives "?".
     */
    fun initials(name: String?): String = (name ?: "")
        .split(" ")
        .filter { it.isNotBlank() }
        .take(2)
        .joinToString("") { it.first().uppercase() }
        .ifEmpty { "?" }
}
