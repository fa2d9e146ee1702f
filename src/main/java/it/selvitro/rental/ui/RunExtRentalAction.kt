/*
 * Loads an external rental into shared Compose state, runs changing actions on it, and draws its
 * header. loadExtRental fills the rental and error states. runExtRentalAction raises the busy flag, runs a
 * block in the caller's scope, and reports the result as a toast. After a successful action it
 * reloads through loadExtRental, so the header, which reads the same rental state, shows fresh
 * data.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToastData
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.ExtLogic
import it.selvitro.rental.data.ExtRental
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.t
import it.selvitro.rental.data.userMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State accessors for the external rental detail screen.
private fun MutableState<ExtRental?>.rental(): ExtRental? = value
private fun MutableState<String?>.error(): String? = value
private fun MutableState<Boolean>.busy(): Boolean = value
/**
 * The one-argument overloads write the state, and the getters of the same name read it.
 */
private fun MutableState<Boolean>.busy(value: Boolean) { this.value = value }
private fun MutableState<BkToastData?>.toast(): BkToastData? = value
private fun MutableState<Boolean>.loading(): Boolean = value
private fun MutableState<Boolean>.loading(value: Boolean) { this.value = value }
private fun MutableState<Boolean>.open(): Boolean = value
private fun MutableState<Boolean>.open(value: Boolean) { this.value = value }
private fun MutableState<ExtRental?>.setRental(value: ExtRental?) { this.value = value }
private fun MutableState<String?>.setError(value: String?) { this.value = value }
private fun MutableState<BkToastData?>.setToast(value: BkToastData?) { this.value = value }

// Fetches the rental; stores it and clears the error on success, stores the error message otherwise.
internal suspend fun loadExtRental(
    client: ApiClient, id: String,
    rental: MutableState<ExtRental?>, error: MutableState<String?>,
) {
    // On failure the rental state is left as it was, so an older rental stays visible next to the
    // error.
    attempt { loadExtRental(client, id) }
        .onSuccess { rental.setRental(it); error.setError(null) }
        .onFailure { error.setError(it.userMessage()) }
}

// Runs an action while busy, reports the outcome as a toast and reloads the rental after success.
internal fun runExtRentalAction(
    scope: CoroutineScope, busy: MutableState<Boolean>, onChanged: () -> Unit,
    toast: MutableState<BkToastData?>, client: ApiClient, id: String,
    rental: MutableState<ExtRental?>, error: MutableState<String?>,
    done: String, block: suspend () -> Unit,
) {
    // Busy is set before launch so it is already true when runExtRentalAction returns.
    busy.busy(true)
    scope.launch {
        attempt { extRentalDetailAct(block) }
            .onSuccess {
                toast.setToast(BkToastData(done, BkChipTone.Ok)); onChanged()
                // The reload runs in the same coroutine, so busy stays true until it finishes. A
                // reload failure goes to the error state, not to a toast.
                loadExtRental(client, id, rental, error)
            }
            .onFailure { toast.setToast(BkToastData(it.userMessage(), BkChipTone.Danger)) }
        // Reached after either outcome, so busy is cleared whether the block succeeded or failed.
        busy.busy(false)
    }
}

@Composable
internal fun extRentalHeader(onBack: () -> Unit, state: MutableState<ExtRental?>) {
    // While the rental is null, such as before the first load, the title falls back to the same
    // label as the subtitle.
    PushHeader(state.rental()?.let { ExtLogic.title(it) } ?: t("Noleggio esterno"), t("Noleggio esterno"), onBack)
}
