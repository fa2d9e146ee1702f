/*
 * Runs counterpartSave inside attempt, then reports: onDone on success, userMessage text into
 * error on failure.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.Counterpart
import it.selvitro.rental.data.CounterpartBody
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.userMessage

internal suspend fun counterpartSaveReport(
    counterpart: Counterpart?,
    api: ApiClient,
    body: CounterpartBody,
    onDone: () -> Unit,
    error: MutableState<String?>,
    saving: MutableState<Boolean>
) {
    attempt { counterpartSave(counterpart, api, body) }
        .onSuccess { onDone() }
        .onFailure { error.value = userMessage(it) }
    // Runs after either branch, so saving drops even on failure; onDone has already fired by then.
    saving.value = false
}
