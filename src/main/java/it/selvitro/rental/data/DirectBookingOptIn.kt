/*
 * Models the direct-booking opt-in as a serializable value whose nested rental flag is also
 * exposed at top level.
 */
package it.selvitro.rental.data

import kotlinx.serialization.Serializable

/**
 * Opt-in alla prenotazione diretta.
 *
 * Tutti i campi hanno un default, così la deserializzazione non fallisce se mancano.
 * `serverNow` è facoltativo e resta `null` se assente.
 */
@Serializable
data class DirectBookingOptIn(
    val enabled: Enabled = Enabled(),
    val explanation: String = "",
    val serverNow: String? = null,
) {
    /**
     * Reads through to the nested object, so it is false whenever the enabled object or its rental
     * field is missing from the input.
     */
    val rental: Boolean get() = enabled.rental

    @Serializable
    data class Enabled(val rental: Boolean = false)
}
