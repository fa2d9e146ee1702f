/*
 * Uploads one base64-encoded photo to a handover and returns the client's integer result.
 */
package it.selvitro.rental.ui

import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.Handover

suspend fun uploadHandoverPhotoRequest(client: ApiClient, handover: Handover, base64: String): Int =
    client.uploadHandoverPhoto(handover.id, base64)
