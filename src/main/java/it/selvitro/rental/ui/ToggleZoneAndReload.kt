/*
 * Sets one delivery zone on or off through the API, then reloads all zones screen state on success
 * or shows a danger toast on failure. Because the reload runs only after setZone succeeds, a
 * failed call leaves setup, models, places and query unchanged.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToastData
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.DeliveryPlace
import it.selvitro.rental.data.DeliverySetup
import it.selvitro.rental.data.DeliveryZone
import it.selvitro.rental.data.RentalModel
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.userMessage

internal suspend fun toggleZoneAndReload(
    loading: MutableState<Boolean>,
    api: ApiClient,
    zone: DeliveryZone,
    enabled: Boolean,
    setup: MutableState<DeliverySetup>,
    error: MutableState<String?>,
    models: MutableState<List<RentalModel>>,
    places: MutableState<List<DeliveryPlace>>,
    query: MutableState<String>,
    toast: MutableState<BkToastData?>,
) {
    // enabled is sent as the requested state rather than flipped here. Only the outcome of attempt
    // decides which branch runs, and failures go to the toast instead of the error state.
    attempt { api.setZone(zone.id, enabled) }
        .onSuccess { zonesScreenLoad(loading, api, setup, error, models, places, query) }
        .onFailure { toast.value = BkToastData(it.userMessage(), BkChipTone.Danger) }
}
