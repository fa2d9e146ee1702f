/*
 * Holds a device uid and auth token, which both default to empty, beside private serializable body
 * wrappers for a model list, one model, a media URL and a base64 image.
 */
package it.selvitro.rental.data

import kotlinx.serialization.Serializable

class ApiClient(
    baseUrl: String,
    private val deviceUid: String = "",
    private val authToken: String = "",
) {
    // --- Body DTOs ---
    @Serializable
    private data class ModelsR(val models: List<RentalModel>)

    @Serializable
    private data class ModelR(val model: RentalModel)

    @Serializable
    private data class MediaR(val url: String)

    @Serializable
    private data class MediaB(val imageBase64: String)

}
