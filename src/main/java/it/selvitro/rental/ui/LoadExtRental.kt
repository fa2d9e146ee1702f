/*
 * Fetches one ExtRental by its id through a single ApiClient call.
 */
package it.selvitro.rental.ui

import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.ExtRental

suspend fun loadExtRental(client: ApiClient, id: String): ExtRental =
    client.extRental(id)
