/*
 * Turns each chosen photo into base64 JPEG data off the main thread and uploads the photos one by
 * one into the shared image list.
 */
package it.selvitro.rental.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.userMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Conversione+caricamento delle foto scelte.
internal suspend fun uploadPickedPhotos(
    uris: List<Uri>,
    context: Context,
    api: ApiClient,
    images: MutableState<List<String>>,
    error: MutableState<String?>,
    uploading: MutableState<Boolean>,
) {
    for (uri in uris) {
        // A URI that yields no data is skipped without setting an error.
        val b64 = withContext(Dispatchers.IO) { base64Jpeg(context, uri) } ?: continue
        // A returned URL already in the list is not added twice, and a failed upload sets the
        // error while the loop continues.
        attempt { api.uploadPhoto(b64) }
            .onSuccess { url -> if (url !in images.value) images.value = images.value + url }
            .onFailure { error.value = it.userMessage() }
    }
    // Cleared only after every URI has been tried.
    uploading.value = false
}
