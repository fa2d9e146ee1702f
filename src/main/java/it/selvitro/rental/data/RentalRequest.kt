/*
 * Models a rental request as a serializable record of guest, schedule, pricing and status fields,
 * plus computed properties that derive a state and the pickup and return days.
 */
package it.selvitro.rental.data

import kotlinx.serialization.Serializable

/**
 * Only id and ref lack defaults, so kotlinx.serialization requires just those two keys when
 * decoding.
 */
@Serializable
data class RentalRequest(
    val id: String,
    val ref: String,
    val status: String? = null,
    val paid: Boolean = false,
    val model: RequestModelRef? = null,
    val pickupAt: String? = null,
    val returnAt: String? = null,
    val dateStart: String? = null,
    val dateEnd: String? = null,
    val halfDay: Boolean = false,
    val unitId: String? = null,
    val delivery: DeliveryRef? = null,
    val requirementsDeclared: Boolean = false,
    val guests: Int? = null,
    val net: Double? = null,
    val balanceToCollect: Double? = null,
    val guestName: String? = null,
    val guestPhone: String? = null,
    val guestEmail: String? = null,
    val message: String? = null,
    val confirmedAt: String? = null,
    val declinedAt: String? = null,
    val escalated: Boolean = false,
    val canAnswer: Boolean = false,
    val respondBy: String? = null,
    val documentsStatus: String? = null,
    val contractStatus: String? = null,
    val quantity: Int? = null,
    val unitIds: List<String>? = null,
) {
    /**
     * A getter with no backing field, so it is recomputed on each access and left out of
     * serialization.
     */
    val state: RequestState get() = RequestsLogic.state(this)
    val pickupDay: String? get() = Dates.dayOf(pickupAt) ?: dateStart
    /**
     * When only dateStart is set, both pickupDay and returnDay resolve to that same day.
     */
    val returnDay: String? get() = Dates.dayOf(returnAt) ?: dateEnd ?: dateStart
}
