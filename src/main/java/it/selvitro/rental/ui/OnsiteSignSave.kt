/*
 * Runs the on-site signing call and applies its result: on success onChange gets the returned
 * contract, a data refresh is signalled and onClose runs; on failure error gets a message.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.ComposedContract
import it.selvitro.rental.data.DataRefresh
import it.selvitro.rental.data.RentalContract
import it.selvitro.rental.data.RentalRequest
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.userMessage

internal suspend fun onsiteSignSave(
    api: ApiClient,
    request: RentalRequest,
    png: String,
    composed: ComposedContract,
    contract: RentalContract,
    onChange: (RentalContract) -> Unit,
    onClose: () -> Unit,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    attempt { onsiteSignAttempt(api, request, png, composed, contract) }.onSuccess { signed ->
        onChange(signed)
        DataRefresh.bump() // Il contratto è firmato: segnala che i dati sono cambiati
        // onClose runs last, after onChange already has the signed contract.
        onClose()
    }.onFailure { e ->
        error.value = userMessage(e)
    }
    // Reset after either outcome.
    busy.value = false
}
