/*
 * Builds the group summary for multi-vehicle rentals. line combines vehiclesLabel and plates, and
 * both pass through quantity, so a single rental gives null or no plates.
 */
package it.selvitro.rental.data

/**
 * Noleggi da più mezzi: regole pure, condivise dalle schede e dal libretto.
 */
object GroupRental {
    /** Quantità utilizzabile della proposta/prenotazione: fuori da 1..20 è sempre un mezzo solo. */
    fun quantity(q: Int?): Int = if (q != null && q in 1..20) q else 1

    /** “3 mezzi”, o null per un noleggio singolo. */
    fun vehiclesLabel(q: Int?): String? {
        val n = quantity(q)
        return if (n <= 1) null else tf("%d mezzi", n)
    }

    /** Targhe delle unità della richiesta; le unità senza targa nota si saltano. */
    fun plates(r: RentalRequest, models: List<RentalModel>): List<String> {
        val ids = r.unitIds
        // Single rentals and requests without unit ids get no plates.
        if (quantity(r.quantity) <= 1 || ids.isNullOrEmpty()) return emptyList()
        // Plates from every model are indexed by id, and on duplicate ids the last one wins. The
        // output follows the order of unitIds.
        val map = models.flatMap { it.plates }.associate { it.id to it.plate }
        return ids.mapNotNull { map[it] }
    }

    /**
     * “3 mezzi · AB123CD, …” — null per un noleggio singolo.
     */
    fun line(r: RentalRequest, models: List<RentalModel>): String? {
        val vehicles = vehiclesLabel(r.quantity) ?: return null
        val p = plates(r, models)
        return if (p.isEmpty()) vehicles else "$vehicles · ${p.joinToString(", ")}"
    }
}
