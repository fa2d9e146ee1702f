/*
 * Serializable request body whose single field wraps the rental flag in a nested object, so the
 * JSON takes the shape enabled.rental.
 */
package it.selvitro.rental.data

import kotlinx.serialization.Serializable

/**
 * Patch del canale diretto con un unico campo:
 * `enabled.rental` = canale diretto rental.
 */
@Serializable
data class DirectBookingPatch(val enabled: Flag) {
    /**
     * Flag needs its own annotation, because kotlinx.serialization can only serialize
     * DirectBookingPatch if every property type is serializable.
     */
    @Serializable
    data class Flag(val rental: Boolean)
}
