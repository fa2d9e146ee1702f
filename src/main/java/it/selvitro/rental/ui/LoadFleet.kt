/*
 * Loads the rental models by passing the loading flag, API client, models list and error state
 * unchanged to fleetScreenLoad, which receives all shared states.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.RentalModel

/**
 * Routine di caricamento flotte: delega al load di FleetScreen.
 */
internal suspend fun loadFleet(
    loading: MutableState<Boolean>,
    api: ApiClient,
    models: MutableState<List<RentalModel>>,
    error: MutableState<String>,
) {
    fleetScreenLoad(loading, api, models, error)
}
