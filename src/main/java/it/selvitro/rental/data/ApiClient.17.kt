package it.selvitro.rental.data

import kotlinx.serialization.Serializable

class ApiClient(
    private val http: HttpClient, baseUrl: String = BuildConfig.API_BASE_URL,
) {
    /**
     * Strips every trailing slash, so a base such as "api//" becomes "api", and a base made only
     * of slashes becomes empty.
     */
    private val b = baseUrl.trimEnd('/')

    /**
     * Upload outcomes are closed to these three cases, so a when over them needs no else branch;
     * only AutoStopped may carry no text.
     */
    sealed class UploadResult {
        data object Ok : UploadResult()
        data class AutoStopped(val reason: String?) : UploadResult()
        data class Failed(val message: String) : UploadResult()
    }

    data class PhotoView(val presetSlug: String, val label: String, val caption: String?, val isOptional: Boolean)

    /**
     * The locale is null unless a caller supplies one.
     */
    @Serializable
    private data class PushBody(val platform: String?, val token: String, val locale: String? = null)

    @Serializable
    private data class PlaceZoneB(val placeSlug: String, val net: Double)

    @Serializable
    private data class PasswordB(val password: String)

    @Serializable
    private data class PhotosR(val photos: Int)
}
