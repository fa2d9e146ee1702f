/*
 * Requests the "send" contract action for the given request's id.
 */
package it.selvitro.rental.ui

import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.RentalRequest

suspend fun sendContractAction(api: ApiClient, r: RentalRequest) = api.contractAction(r.id, "send")
