/*
 * Holds one serializable rental record: booking data (model, dates, guest, price, margin, ledger)
 * plus optional links to a colleague who handled it and to a supplier, each with its own
 * settlement timestamp. Omitted optional fields become null, quantity and days become 1, and
 * channel becomes "direct".
 */
package it.selvitro.rental.data

import kotlinx.serialization.Serializable

/**
 * When decoding, id, pickupAt and returnAt are required, and every other property falls back to
 * its default if absent.
 */
@Serializable
data class ExtRental(
    val id: String,
    val modelId: String? = null,
    val modelName: String? = null,
    val modelKind: String? = null,
    val quantity: Int = 1,
    val pickupAt: String,
    val returnAt: String,
    val days: Int = 1,
    val deliveryAddress: String? = null,
    val vehicleLabel: String? = null,
    val occupiesFleet: Boolean = false,
    /** × terzi → consegnata a un collega. */
    val externalOperatorId: String? = null,
    val externalOperatorName: String? = null,
    val externalOperatorCost: Double? = null,
    /** Pagamento verso il collega saldato (null se da pagare). */
    val externalOperatorSettledAt: String? = null,
    val channel: String = "direct",
    val supplierId: String? = null,
    val supplierName: String? = null,
    val supplierDueDate: String? = null,
    /** Pagamento al fornitore saldato (null se da pagare). */
    val supplierSettledAt: String? = null,
    val guestName: String? = null,
    val guestPhone: String? = null,
    val guestEmail: String? = null,
    val price: Double = 0.0,
    val balanceAmount: Double? = null,
    val margin: Double = 0.0,
    val ledger: ExtLedger = ExtLedger(),
    val notes: String? = null,
    /** Quante delle ordinate non sono state assegnate. */
    val shortfall: Int? = null,
) {
    /**
     * Depends only on externalOperatorId, so an id with null name and cost still gives true; as a
     * getter without a backing field it is not serialized.
     */
    val byColleague: Boolean get() = externalOperatorId != null
}
