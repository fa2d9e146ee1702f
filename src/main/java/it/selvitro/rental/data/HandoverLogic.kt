/*
 * Stateless helpers that turn handover and booking data into display labels and yes/no decisions,
 * with the photo limits held as constants.
 */
package it.selvitro.rental.data

/** Pure handover validation & wording. */
object HandoverLogic {
    const val MIN_PHOTOS = 4
    const val MAX_DAMAGE_PHOTOS = 4

    /**
     * Levels count eighths: 5 gives "5/8", 8 and 0 get words, and null gives a dash.
     */
    fun fuelLabel(level: Int?): String = when (level) {
        null -> "—"
        8 -> t("Pieno")
        0 -> t("Vuoto")
        else -> "$level/8"
    }

    /** kmDriven = km(check-out) − km(check-in), null unless both present and non-decreasing. */
    fun kmDriven(checkIn: Handover?, checkOut: Handover?): Int? {
        val start = checkIn?.km ?: return null
        val end = checkOut?.km ?: return null
        // Example: a check-in reading of 1200 and a check-out reading of 1350 give 150, while a
        // check-out of 1100 gives null.
        return if (end >= start) end - start else null
    }

    /** A damage needs a non-blank note and between one and four photos. */
    fun canAddDamage(note: String, photos: Int): Boolean =
        note.isNotBlank() && photos in 1..MAX_DAMAGE_PHOTOS

    /** Photos still to upload per known damage, capped so no damage exceeds MAX_DAMAGE_PHOTOS. */
    fun <T : Any> pendingPhotos(
        drafts: List<Pair<String, List<T>>>,
        server: List<Damage>,
    ): Map<String, List<T>> = drafts.mapNotNull { (id, pick) ->
        val damage = server.firstOrNull { it.id == id } ?: return@mapNotNull null
        // Example: a damage with 3 server photos and 2 picked keeps 1, and one with 4 or more is
        // dropped. Draft ids not on the server are dropped, and a repeated id keeps its last
        // entry.
        val left = (MAX_DAMAGE_PHOTOS - damage.photos.size).coerceAtLeast(0)
        if (left > 0 && pick.isNotEmpty()) id to pick.take(left) else null
    }.toMap()

    /** Check-in only once the booking is Confirmed and today is the pickup day or the day before. */
    fun canCheckIn(r: RentalRequest, today: String): Boolean {
        val pick = r.pickupDay ?: return false
        if (r.state != RequestState.Confirmed) return false
        return today == pick || Dates.adding(1, today) == pick
    }
}
