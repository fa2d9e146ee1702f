/*
 * Runs the zones screen load as a suspend effect by handing the API client and every state holder
 * straight to zonesScreenLoad, adding no logic of its own.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.DeliveryPlace
import it.selvitro.rental.data.DeliverySetup
import it.selvitro.rental.data.RentalModel

internal suspend fun zonesLoadEffect(
    loading: MutableState<Boolean>,
    api: ApiClient,
    setup: MutableState<DeliverySetup>,
    error: MutableState<String?>,
    models: MutableState<List<RentalModel>>,
    places: MutableState<List<DeliveryPlace>>,
    query: MutableState<String>,
) {
    // The argument order mirrors zonesScreenLoad's parameters, so a signature change there must be
    // repeated here.
    zonesScreenLoad(loading, api, setup, error, models, places, query)
}
