/*
 * Fetches the contract PDF payload from the API by request id.
 */
package it.selvitro.rental.ui

import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.RentalRequest

suspend fun fetchContractPdf(api: ApiClient, r: RentalRequest) = api.contractPdf(r.id)
