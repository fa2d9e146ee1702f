/*
 * Creates a counterpart when none is given and otherwise updates the given one by id, returning
 * the counterpart the API sends back.
 */
package it.selvitro.rental.ui

import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.Counterpart
import it.selvitro.rental.data.CounterpartBody

suspend fun counterpartSave(
    counterpart: Counterpart?,
    api: ApiClient,
    body: CounterpartBody
): Counterpart = if (counterpart == null) api.createCounterpart(body) else api.updateCounterpart(counterpart.id, body)
