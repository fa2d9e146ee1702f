/*
 * Keeps the base URL and private serializable request bodies, each encoded with one field per
 * constructor property.
 */
package it.selvitro.rental.data

import kotlinx.serialization.Serializable

// Private request bodies for settling, signing and status updates.
class ApiClient(private val baseUrl: String) {
    @Serializable
    private data class SettleB(val serviceId: String, val party: String)
    /**
     * The nullable contractHash and signerName have no defaults, so every caller must pass them,
     * even as null.
     */
    @Serializable
    private data class SignB(
        val action: String, val signaturePngBase64: String,
        val acceptAll: Boolean, val acceptSpecific: Boolean, val version: String,
        val contractHash: String?, val signerName: String?
    )
    @Serializable
    private data class StatusB(val status: String)
}
