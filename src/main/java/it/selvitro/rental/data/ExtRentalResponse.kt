/*
 * Wraps a single ExtRental under the serialized key service.
 */
package it.selvitro.rental.data

import kotlinx.serialization.Serializable

@Serializable data class ExtRentalResponse(val service: ExtRental)
