/*
 * Holds the text and flags of the model editor. of fills it from an existing RentalModel, or from
 * defaults. problem checks it and returns the first error message. body turns it into a ModelBody
 * for the request. body does no checks of its own: bad numbers just become null, so problem is the
 * only step that rejects them. Some fields are replaced or dropped by vehicle kind, and withKind
 * and body apply the same Car half-day rule.
 */
package it.selvitro.rental.data

/**
 * Campi di testo del modulo di un modello, con i loro valori predefiniti.
 */
data class ModelForm(
    val name: String = "",
    val kind: VehicleKind = VehicleKind.Scooter,
    val description: String = "",
    val capacity: String = "1",
    val firstNet: String = "",                  // prezzo del primo listino, netto
    val halfDay: Boolean = false,
    val minAge: String = "18",
    val licence: String = "B",
    val licenceYears: String = "",
    val deposit: String = "",
    val excess: String = "",
    val fuel: String = "same_level",
    val kmLimit: String = "",
    val kmExtra: String = "",
    val kmUnlimited: Boolean = false,
    val location: String = "",
) {
    /**
     * The licence and minimum age are reset to the defaults for the kind. A default licence of
     * "none" is shown as "B", because body sends "none" for bikes anyway. A kind with no default
     * age leaves the field empty.
     */
    fun withKind(k: VehicleKind) = copy(
        kind = k,
        licence = FleetLogic.defaultLicence(k).let { if (it == "none") "B" else it },
        minAge = FleetLogic.defaultMinAge(k)?.toString() ?: "",
        halfDay = if (k == VehicleKind.Car) false else halfDay,
    )

    /**
     * A blank field passes, so optional numbers may stay empty. Trimming lets " 12 " pass, but
     * "12.5" fails.
     */
    private fun intOk(s: String) = s.isBlank() || s.trim().toIntOrNull() != null

    /** Il primo problema trovato nel modulo, o null se è valido. */
    fun problem(isNew: Boolean): String? = when {
        // The checks run in order and only the first message is returned. For example, a
        // one-letter name hides every other error.
        name.trim().length < 2                              -> t("Nome del modello mancante.")
        // Only new models need a first net price and a location, since body sends these only when
        // isNew. Blank or unreadable text counts as 0 and is rejected.
        isNew && (Money.parse(firstNet) ?: 0.0) <= 0.0       -> t("Senza netti il modello non si carica.")
        isNew && location.isBlank()                         -> t("Localit\u00e0 di ritiro mancante.")
        !intOk(minAge) || !intOk(licenceYears) ||
        (!kmUnlimited && !intOk(kmLimit)) ||
        !intOk(capacity)                                    -> t("Scrivi numeri interi.")
        // A blank field takes a default that is inside its range: km limit 1, capacity 0, age 18.
        // So only typed values are range-checked. For example, a km limit of "6000" or an age of
        // "12" fails.
        !kmUnlimited && (kmLimit.trim().toIntOrNull() ?: 1) !in 1..5000 -> t("Limite di km non valido.")
        (capacity.trim().toIntOrNull() ?: 0) !in 0..500       -> t("Numero di mezzi non valido.")
        (minAge.trim().toIntOrNull() ?: 18) !in 14..99        -> t("Et\u00e0 minima non valida.")
        // The extra-km price is skipped when km are unlimited. Unreadable amounts default to -1,
        // so "abc" fails just as "-5" does, while blank amounts pass.
        listOf(deposit, excess).plus(if (kmUnlimited) emptyList() else listOf(kmExtra)).any {
            it.isNotBlank() && (Money.parse(it) ?: -1.0) < 0.0
        }                                                   -> t("Importo non valido.")
        else                                                -> null
    }

    /**
     * Il corpo della richiesta per il modello. Per un modello nuovo aggiunge
     * una sola stagione, col primo netto come tariffa.
     */
    fun body(isNew: Boolean, images: List<String>): ModelBody {
        // Gives null for blank or non-integer text, so an empty field is sent as no value.
        val intOrNull = { s: String -> s.trim().toIntOrNull() }
        // The single season for a new model runs from today to today plus 364 days, which is 365
        // days counting both ends. Its only rate tier is day 1 at the first net price.
        val today = Dates.today()
        return ModelBody(
            name = name.trim(),
            kind = if (isNew) kind.raw else null,
            locationSlug = if (isNew) location else null,
            description = description.trim(),
            dailyCapacity = intOrNull(capacity),
            minAge = intOrNull(minAge),
            licenceCategory = if (kind.isBike) "none" else licence,
            licenceYears = if (kind.isBike) null else intOrNull(licenceYears),
            securityDeposit = Money.parse(deposit),
            excessAmount = Money.parse(excess),
            fuelPolicy = if (kind.isBike) "none" else fuel,
            kmLimitPerDay = if (kind == VehicleKind.Bike || kmUnlimited) null else intOrNull(kmLimit),
            kmExtraNet = if (kind == VehicleKind.Bike || kmUnlimited) null else Money.parse(kmExtra),
            kmUnlimited = if (kind == VehicleKind.Bike) null else kmUnlimited,
            halfDayEnabled = if (kind == VehicleKind.Car) false else halfDay,
            images = images,
            // un'unica stagione da oggi per un anno
            seasons = if (isNew) listOf(
                Season(
                    name = t("Tutto l'anno"),
                    dateFrom = today,
                    dateTo = Dates.adding(364, today),
                    tiers = listOf(RateTier(1, Money.parse(firstNet) ?: 0.0)),
                ),
            ) else null,
        )
    }

    companion object {
        /**
         * With no model, the form has the given location and Scooter defaults. For an existing
         * model, a missing capacity becomes 1, a licence of "none" shows as "B", a fuel policy of
         * "none" shows as "same_level", and a missing location slug falls back to the given
         * location.
         */
        fun of(m: RentalModel?, location: String): ModelForm = m?.let {
            ModelForm(
                name = it.name,
                kind = it.vehicleKind,
                description = it.description,
                capacity = (it.dailyCapacity ?: 1).toString(),
                halfDay = it.halfDayEnabled,
                minAge = it.requirements.minAge?.toString() ?: "",
                licence = (it.requirements.licenceCategory ?: FleetLogic.defaultLicence(it.vehicleKind))
                    .let { c -> if (c == "none") "B" else c },
                licenceYears = it.requirements.licenceYears?.toString() ?: "",
                deposit = Money.field(it.deposit.securityDeposit),
                excess = Money.field(it.deposit.excessAmount),
                fuel = it.fuelPolicy?.takeIf { f -> f != "none" } ?: "same_level",
                kmLimit = it.km.limitPerDay?.toString() ?: "",
                kmExtra = Money.field(it.km.extraNet),
                kmUnlimited = it.km.unlimited == true,
                location = it.locationSlug ?: location,
            )
        } ?: ModelForm(location = location).withKind(VehicleKind.Scooter)
    }
}
