/*
 * Nested private serializable types, usable only inside ApiClient.
 */
package it.selvitro.rental.data

import kotlinx.serialization.Serializable

class ApiClient {

    // Request and response bodies exchanged with the rental backend.
    @Serializable
    private data class RangeB(val from: String, val to: String, val reason: String?)

    /**
     * Only action is required; serviceId and note default to null.
     */
    @Serializable
    private data class RecapB(
        val action: String,
        val serviceId: String? = null,
        val note: String? = null,
    )

    /**
     * Wraps a ServiceRecap under the JSON key recap.
     */
    @Serializable
    private data class RecapR(val recap: ServiceRecap)

}
