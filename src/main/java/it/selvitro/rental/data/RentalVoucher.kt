/*
 * Serializable voucher for a rental service: title, start and end dates, times, meeting point and
 * notes.
 */
package it.selvitro.rental.data

import kotlinx.serialization.Serializable

@Serializable
data class RentalVoucher(
    val serviceTitle: String,
    val date: String,
    val dateEnd: String,
    val time: String,
    val returnTime: String,
    val meetingPoint: String,
    val info: List<String>,
)
