/*
 * Serializable request body carrying direct-booking settings.
 */
package it.selvitro.rental.data

import kotlinx.serialization.Serializable

@Serializable
data class DirectSettingsBody(val autoAcceptHours: Int, val directBookingEnabled: Boolean)
