/*
 * Stores a model's delivery exclusion on the backend.
 */
package it.selvitro.rental.ui

import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.RentalModel

internal suspend fun setModelExcluded(
    api: ApiClient,
    model: RentalModel,
    on: Boolean,
) {
    // on means included, so !on is sent.
    api.setDeliveryExcluded(model.id, !on)
}
