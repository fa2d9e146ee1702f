/*
 * Keeps a base string and declares payload shapes for kotlinx.serialization.
 */
package it.selvitro.rental.data

import kotlinx.serialization.Serializable

// Private serializable payload types: one holding a list of delivery places and one holding
// the fields of an error response.
class ApiClient(private val base: String) {

    /**
     * Places has no default, so decoding fails when that field is absent.
     */
    @Serializable
    private data class DeliveryPlacesR(val places: List<DeliveryPlace>)

    /**
     * Every field defaults to null, so decoding accepts any subset of these fields.
     */
    @Serializable
    private data class ErrorPayload(
        val error: String? = null,
        val message: String? = null,
        val available: Int? = null,
        val quantity: Int? = null,
        val minNet: Double? = null,
        val maxNet: Double? = null,
    )

}
