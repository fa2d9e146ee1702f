/*
 * Stateless helpers that turn fleet data into display labels and defaults: online-readiness lines,
 * base net price from seasons, normalized plates, licence and age defaults per vehicle kind, and
 * pause notes; no function depends on another or on call order.
 */
package it.selvitro.rental.data

object FleetLogic {
    val licenceCategories = listOf("none", "AM", "A1", "A2", "A", "B")

    /** Riga "mancano N cose per andare online"; null se non manca nulla. */
    fun missingLine(missing: List<String>?): String? = when {
        missing == null || missing.isEmpty() -> null
        missing.size == 1 -> t("Manca 1 cosa per andare online")
        else -> tf("Mancano %d cose per andare online", missing.size)
    }

    /** Trova il netto base dal listino: la stagione che copre `today`, poi la prossima, poi l'ultima. */
    fun netFrom(seasons: List<Season>, today: String): Double? {
        // Dates compare as strings, so dateFrom, dateTo and today need a format whose text order
        // matches date order.
        val sorted = seasons.sortedBy { it.dateFrom }
        // With seasons June–August and October–December and today in September, none covers today,
        // so October–December is taken.
        val season = sorted.firstOrNull { today >= it.dateFrom && today <= it.dateTo }
            ?: sorted.firstOrNull { it.dateFrom > today }
            ?: sorted.lastOrNull()
        // Only the one-day tier counts; a season without it gives null.
        return season?.tiers?.firstOrNull { it.minDays == 1 }?.netPerDay
    }

    /**
     * For " ab-12.cd " the result is "AB12CD".
     */
    fun normalizePlate(s: String): String =
        s.uppercase().filter { !it.isWhitespace() && it != '-' && it != '.' }

    /** Default patente in base alla categoria. */
    fun defaultLicence(k: VehicleKind): String = if (k.isBike) "none" else "B"

    /** Età minima predefinita in base al tipo di mezzo. */
    fun defaultMinAge(k: VehicleKind): Int? = when (k) {
        VehicleKind.Car -> 21
        VehicleKind.Scooter -> 18
        else -> null
    }

    fun licenceTitle(c: String?): String = if (c == null || c == "none") t("Nessuna patente") else tf("Patente %@", c)

    fun fuelTitle(f: String?): String = when (f) {
        "full_to_full" -> t("Pieno / pieno")
        "same_level" -> t("Stesso livello")
        else -> t("Non previsto")
    }

    /** Nota "in pausa" del modello, o null se non è in pausa. */
    fun pauseText(m: RentalModel): String? = when {
        // Checked first so the price reason gets its own note even when isPaused is also set.
        m.pauseReason == "price_too_low" -> t("In pausa: il netto è molto più basso degli altri mezzi simili della zona. Resta in pausa finché SelviTro non lo conferma.")
        m.pauseReason != null || m.isPaused -> t("Modello in pausa: per riattivarlo scrivi a SelviTro in chat.")
        else -> null
    }
}
