/*
 * Sends a request's contract through sendContractAction and reports the outcome. On success it
 * hands the returned contract to onChange and shows an Ok toast. On failure it shows a Danger
 * toast with userMessage's text.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToastData
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.RentalContract
import it.selvitro.rental.data.RentalRequest
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.t
import it.selvitro.rental.data.userMessage

/** Invia il contratto al cliente: aggiorna il contratto e avvisa con un toast, poi toglie lo stato di attesa. */
suspend fun sendContract(api: ApiClient, r: RentalRequest, onChange: (RentalContract) -> Unit, toast: (BkToastData) -> Unit, busy: MutableState<Boolean>) {
    attempt { sendContractAction(api, r) }.onSuccess {
        onChange(it)
        toast(BkToastData(t("Contratto inviato: il cliente lo riceve in app e per email."), BkChipTone.Ok))
    }.onFailure { toast(BkToastData(userMessage(it), BkChipTone.Danger)) }
    // This runs after either branch, so the caller's busy flag clears on success and on failure
    // alike.
    busy.value = false
}
