/*
 * Adds a plate to a model: reads the typed plate via currentNewPlate, normalizes it
 * with FleetLogic, and sends it with the model's id.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.FleetLogic
import it.selvitro.rental.data.RentalModel

internal suspend fun addNewPlate(api: ApiClient, model: RentalModel, newPlate: MutableState<String>) {
    api.addPlate(model.id, FleetLogic.normalizePlate(currentNewPlate(newPlate)))
}
