/*
 * Holds client settings (a base URL, an optional initial token and a callback for unauthorized
 * responses) and private kotlinx.serialization wrappers for single-field JSON bodies.
 */
package it.selvitro.rental.data

import kotlinx.serialization.Serializable

class ApiClient(
    private val baseUrl: String,
    private val initialToken: String?,
    private val onUnauthorized: () -> Unit,
) {

    /**
     * The property name of each wrapper becomes the only JSON key.
     */
    @Serializable private data class CounterpartR(val counterpart: Counterpart)
    @Serializable private data class DamagePhotoB(val imageBase64: String, val damageId: String)
    @Serializable private data class DamagePhotosR(val damagePhotos: Int)
    @Serializable private data class DaysR(val days: List<CalendarDay>)

}
