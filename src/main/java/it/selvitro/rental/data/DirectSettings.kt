package it.selvitro.rental.data

import kotlinx.serialization.Serializable

/**
 * Parametri del canale diretto.
 *
 * [autoAcceptHours] = soglia oraria per l'autoaccettazione;
 * [directBookingEnabled] = attivazione canale diretto.
 * - [directAllowed]: se assente nel JSON → default true.
 * - [calendarSince]: se assente nel JSON → null.
 * - [directMessage]: se assente nel JSON → null.
 */
@Serializable
data class DirectSettings(
    val autoAcceptHours: Int,
    val directBookingEnabled: Boolean,
    val directAllowed: Boolean = true,
    val calendarSince: String? = null,
    val directMessage: String? = null,
)
