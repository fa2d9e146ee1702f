/*
 * Runs an action on one counterpart, then reloads the list into the screen's data and error state.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.Counterpart
import it.selvitro.rental.data.CounterpartsResponse
import it.selvitro.rental.data.attempt

/** Esegue l'azione sulla controparte e poi ricarica la lista, anche se l'azione fallisce. */
suspend fun restoreCounterpartAndReload(
    api: ApiClient,
    counterpart: Counterpart,
    data: MutableState<CounterpartsResponse?>,
    error: MutableState<String?>,
) {
    // Any failure here is caught and discarded, so the reload below still runs.
    attempt { restoreCounterpart(api, counterpart) }
    counterpartsScreenReload(api, data, error)
}
