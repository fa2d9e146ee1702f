/*
 * Suspending helper that fetches counterparts through a single ApiClient call.
 */
package it.selvitro.rental.ui

import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.CounterpartsResponse

suspend fun loadCounterparts(client: ApiClient): CounterpartsResponse = client.counterparts()
