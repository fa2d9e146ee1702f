/*
 * Sends a problem report for a service recap with the chosen service id and the trimmed note, then
 * updates the caller's state and callbacks from the outcome.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.ServiceRecap
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.userMessage

/** The request alone, as the problem sheet sends it: the note goes trimmed. */
suspend fun problemRequest(api: ApiClient, recap: ServiceRecap, serviceId: String, note: String): ServiceRecap =
    api.answerRecap(recap.id, "problem", serviceId, note.trim())

suspend fun submitRecapProblem(
    api: ApiClient,
    recap: ServiceRecap,
    serviceId: String,
    note: MutableState<String>,
    onDone: (ServiceRecap) -> Unit,
    onClose: () -> Unit,
    sending: MutableState<Boolean>,
    onStale: () -> Unit,
    error: MutableState<String>,
) {
    // On success the returned recap goes to onDone before sending is cleared and onClose runs;
    // sending is cleared on failure too.
    attempt { api.answerRecap(recap.id, "problem", serviceId, note.value.trim()) }
        .onSuccess { onDone(it); sending.value = false; onClose() }
        .onFailure {
            error.value = userMessage(it); sending.value = false
            // A superseded failure keeps the message set above and also runs onStale.
            if (it.isSuperseded()) onStale()
        }
}
