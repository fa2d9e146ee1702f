/*
 * Closes a handover through closeHandoverRequest and reports back through shared states: success
 * bumps DataRefresh and calls onClose, failure puts a user message in error.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState

import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.DataRefresh
import it.selvitro.rental.data.Handover
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.userMessage

/** Close the handover server-side; refresh shared data and leave the sheet only on success. */
suspend fun closeAndRefresh(
    client: ApiClient,
    handover: Handover,
    onClose: () -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    attempt { closeHandoverRequest(client, handover) }
        .onSuccess { DataRefresh.bump(); onClose() }
        .onFailure { error.value = it.userMessage() }
    // Reached after either branch, so busy is cleared whether the close worked or failed.
    busy.value = false
}
