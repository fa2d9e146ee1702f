/*
 * Saves contract terms through the API and puts the outcome in message, on success or on failure.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.ContractTerms
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.t
import it.selvitro.rental.data.userMessage

internal suspend fun saveContractTerms(
    api: ApiClient,
    body: ContractTerms,
    message: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    attempt { api.saveContractTerms(body) }.onSuccess {
        message.value = t("Condizioni salvate: valgono per i prossimi contratti.")
    }.onFailure { e -> message.value = userMessage(e) }
    // Cleared after either outcome, so the busy flag does not stay set once the save returns.
    busy.value = false
}
