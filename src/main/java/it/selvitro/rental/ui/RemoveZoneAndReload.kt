/*
 * Deletes one delivery zone through the API, then refreshes the whole zones screen by rerunning
 * zonesScreenLoad on success, or shows a danger toast with the failure's user message.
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

internal suspend fun removeZoneAndReload(
    loading: MutableState<Boolean>,
    api: ApiClient,
    zone: DeliveryZone,
    setup: MutableState<DeliverySetup>,
    error: MutableState<String?>,
    models: MutableState<List<RentalModel>>,
    places: MutableState<List<DeliveryPlace>>,
    query: MutableState<String>,
    toast: MutableState<BkToastData?>,
) {
    // The zone is identified only by zone.id. Here the error state reaches only the reload, so a
    // failed removal is reported through the toast and leaves the loaded data as it was.
    attempt { api.removeZone(zone.id) }
        .onSuccess { zonesScreenLoad(loading, api, setup, error, models, places, query) }
        .onFailure { toast.value = BkToastData(it.userMessage(), BkChipTone.Danger) }
}
