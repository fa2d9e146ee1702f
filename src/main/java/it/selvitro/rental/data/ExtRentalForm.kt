/*
 * Holds what the rental form collects as editable text and turns it into a request. problem()
 * returns the first validation message, and body() builds an ExtRentalBody from the same fields.
 * body() should only be called once problem() returns null, because it sends "" for a time it
 * cannot combine and 0.0 for a price it cannot parse. of() fills the form from an existing rental,
 * or from defaults for a new one.
 */
package it.selvitro.rental.data

import java.time.Instant

/**
 * Everything the rental form collects.
 */
data class ExtRentalForm(
    val byColleague: Boolean = false,
    val modelId: String? = null,
    val quantity: Int = 1,
    val pickupDay: String = Dates.today(),
    val pickupTime: String = "10:00",
    val returnDay: String = Dates.adding(1, Dates.today()),
    val returnTime: String = "10:00",
    val deliveryAddress: String = "",
    val viaSupplier: Boolean = false,
    val supplierId: String? = null,
    val supplierDueDate: String? = null,
    val colleagueId: String? = null,
    val colleagueCost: String = "",
    val vehicleLabel: String = "",
    val guestName: String = "",
    val guestPhone: String = "",
    val guestEmail: String = "",
    val price: String = "",
    val balance: String = "",
    val notes: String = "",
) {
    /** First problem of the form, or null when it may be sent. */
    fun problem(): String? = when {
        // Checks run top to bottom and only the first failing message is returned. A colleague
        // rental needs a colleague instead of a model.
        !byColleague && modelId == null -> t("Scegli il modello noleggiato.")
        byColleague && colleagueId == null -> t("Scegli il collega che dà il mezzo.")
        // A supplier is required only while viaSupplier is on.
        viaSupplier && supplierId == null -> t("Scegli il fornitore.")
        ExtLogic.iso(pickupDay, pickupTime) == null -> t("Ritiro non valido.")
        ExtLogic.iso(returnDay, returnTime) == null -> t("Riconsegna non valida.")
        // The !! cannot throw, because the two branches above already returned when either
        // combined value was null. Equal pickup and return instants are rejected, since isAfter is
        // false for them.
        !Instant.parse(ExtLogic.iso(returnDay, returnTime)!!)
            .isAfter(Instant.parse(ExtLogic.iso(pickupDay, pickupTime)!!))
            -> t("La riconsegna deve venire dopo il ritiro.")
        // The price must parse, while the colleague cost and the balance may stay blank but must
        // parse when written.
        Money.parse(price) == null -> t("Scrivi il prezzo del noleggio.")
        colleagueCost.isNotBlank() && Money.parse(colleagueCost) == null
            -> t("Importo non valido.")
        balance.isNotBlank() && Money.parse(balance) == null -> t("Importo non valido.")
        else -> null
    }

    /**
     * Fields of the mode that is off are dropped, so values left over after toggling byColleague
     * or viaSupplier are never sent.
     */
    fun body(confirmOverbooking: Boolean = false): ExtRentalBody {
        // Trims a text field and turns blank into null, so "  " sends null and " x " sends "x".
        val trimmedOrNull = fun(s: String): String? = s.trim().ifEmpty { null }
        // Quantity is clamped to 1..50, so 0 sends 1 and 80 sends 50.
        return ExtRentalBody(
            modelId = if (byColleague) null else modelId,
            externalOperatorId = if (byColleague) colleagueId else null,
            vehicleLabel = if (byColleague) trimmedOrNull(vehicleLabel) else null,
            quantity = quantity.coerceIn(1, 50),
            pickupAt = ExtLogic.iso(pickupDay, pickupTime) ?: "",
            returnAt = ExtLogic.iso(returnDay, returnTime) ?: "",
            deliveryAddress = trimmedOrNull(deliveryAddress),
            supplierId = if (viaSupplier) supplierId else null,
            supplierDueDate = if (viaSupplier) supplierDueDate else null,
            externalOperatorCost = if (byColleague) Money.parse(colleagueCost) else null,
            guestName = trimmedOrNull(guestName),
            guestPhone = trimmedOrNull(guestPhone),
            guestEmail = trimmedOrNull(guestEmail),
            notes = trimmedOrNull(notes),
            price = Money.parse(price) ?: 0.0,
            balanceAmount = Money.parse(balance),
            confirmOverbooking = confirmOverbooking,
        )
    }

    companion object {
        /** From an existing rental, or the blank form over a fallback model. */
        fun of(r: ExtRental?, firstModel: String?): ExtRentalForm = if (r == null) {
            // A new rental keeps the defaults: pickup today at 10:00 and return the next day at
            // 10:00.
            ExtRentalForm(modelId = firstModel)
        } else {
            // viaSupplier is on exactly when the rental has a supplier. A stored instant that
            // Dates cannot read falls back to today at 10:00.
            ExtRentalForm(
                byColleague = r.byColleague,
                modelId = r.modelId ?: firstModel,
                quantity = r.quantity,
                pickupDay = Dates.dayOf(r.pickupAt) ?: Dates.today(),
                pickupTime = Dates.clock(r.pickupAt) ?: "10:00",
                returnDay = Dates.dayOf(r.returnAt) ?: Dates.today(),
                returnTime = Dates.clock(r.returnAt) ?: "10:00",
                deliveryAddress = r.deliveryAddress ?: "",
                viaSupplier = r.supplierId != null,
                supplierId = r.supplierId,
                supplierDueDate = r.supplierDueDate,
                colleagueId = r.externalOperatorId,
                colleagueCost = Money.field(r.externalOperatorCost),
                vehicleLabel = r.vehicleLabel ?: "",
                guestName = r.guestName ?: "",
                guestPhone = r.guestPhone ?: "",
                guestEmail = r.guestEmail ?: "",
                price = Money.field(r.price),
                balance = Money.field(r.balanceAmount),
                notes = r.notes ?: "",
            )
        }
    }
}
