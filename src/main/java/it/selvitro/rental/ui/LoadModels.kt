/*
 * Suspending helper that returns the RentalModel list straight from ApiClient.
 */
package it.selvitro.rental.ui

import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.RentalModel

suspend fun loadModels(client: ApiClient): List<RentalModel> = client.models()
