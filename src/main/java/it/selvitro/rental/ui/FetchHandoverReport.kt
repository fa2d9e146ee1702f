/*
 * Fetches a handover report payload for the request's id, selected by the report's kind.
 */
package it.selvitro.rental.ui

import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.RentalContract
import it.selvitro.rental.data.RentalRequest

suspend fun fetchHandoverReport(api: ApiClient, r: RentalRequest, h: RentalContract.HandoverReport) = api.handoverReport(r.id, h.kind)
