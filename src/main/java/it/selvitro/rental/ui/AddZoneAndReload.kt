/*
 * Adds a place as a zone. On success it clears the chosen place and the amount field, confirms
 * with a toast and reloads the zone page through zonesScreenLoad. A failure only raises an error toast
 * and keeps the chosen place and the typed amount, so the user can retry.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToastData
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.DeliveryPlace
import it.selvitro.rental.data.DeliverySetup
import it.selvitro.rental.data.RentalModel
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.t
import it.selvitro.rental.data.userMessage

/** Aggiunge la località come zona e ricarica la pagina zone. */
internal suspend fun addZoneAndReload(
    api: ApiClient,
    place: DeliveryPlace,
    net: MutableState<String>,
    chosen: MutableState<DeliveryPlace?>,
    toast: MutableState<BkToastData?>,
    loading: MutableState<Boolean>,
    setup: MutableState<DeliverySetup>,
    error: MutableState<String?>,
    models: MutableState<List<RentalModel>>,
    places: MutableState<List<DeliveryPlace>>,
    query: MutableState<String>,
    saving: MutableState<Boolean>,
) {
    attempt { addZoneRequest(api, place, net) }.onSuccess {
        chosen.value = null
        net.value = ""
        toast.value = BkToastData(t("Località aggiunta."), BkChipTone.Ok)
        zonesScreenLoad(loading, api, setup, error, models, places, query)
    }.onFailure {
        toast.value = BkToastData(it.userMessage(), BkChipTone.Danger)
    }
    // This runs after either branch, so the saving flag is reset whether the request succeeded or
    // failed.
    saving.value = false
}
