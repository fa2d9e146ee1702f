/*
 * Picks today's confirmed pickups and returns from a request list by exact string equality on the
 * day, returning new sorted lists; a null time becomes the empty string and so sorts first.
 */
package it.selvitro.rental.data

/**
 * Logica "Da fare oggi": filtra le richieste confermate per data di ritiro o di consegna.
 */
object TodayLogic {
    /** Richieste da ritirare: confermate con pickup_day == oggi, ordinate per orario di ritiro. */
    fun pickups(all: List<RentalRequest>, day: String): List<RentalRequest> =
        all.filter { it.state == RequestState.Confirmed && it.pickupDay == day }
            .sortedBy { it.pickupAt.orEmpty() }

    /** Riconsegne: confermate, con ritiro registrato e return_day == oggi, ordinate per
     *  orario di consegna. */
    fun returns(all: List<RentalRequest>, day: String): List<RentalRequest> =
        all.filter {
            // A confirmed request whose pickupAt is still null is left out here, even when its
            // returnDay matches.
            it.state == RequestState.Confirmed && it.pickupAt != null && it.returnDay == day
        }.sortedBy { it.returnAt.orEmpty() }
}
