/*
 * Assigns a delivery zone to a place through the API, then refreshes the zone page state. On
 * success it clears the pending assignment, confirms with a toast and reloads through zonesScreenLoad
 * with the shared state holders. On failure it only sets an error toast, so the assignment stays
 * pending.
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
import it.selvitro.rental.data.t
import it.selvitro.rental.data.userMessage

internal suspend fun saveZone(
    api: ApiClient,
    zone: DeliveryZone,
    place: DeliveryPlace,
    assigning: MutableState<String?>,
    toast: MutableState<BkToastData?>,
    loading: MutableState<Boolean>,
    setup: MutableState<DeliverySetup>,
    error: MutableState<String?>,
    models: MutableState<List<RentalModel>>,
    places: MutableState<List<DeliveryPlace>>,
    query: MutableState<String>,
) {
    attempt {
        zonePlaceRequest(api, zone, place)
    }.onSuccess {
        assigning.value = null
        toast.value = BkToastData(t("Località salvata."), BkChipTone.Ok)
        // The reload runs only in the success branch, after the pending assignment has been
        // cleared.
        zonesScreenLoad(loading, api, setup, error, models, places, query)
    }.onFailure {
        toast.value = BkToastData(it.userMessage(), BkChipTone.Danger)
    }
}
