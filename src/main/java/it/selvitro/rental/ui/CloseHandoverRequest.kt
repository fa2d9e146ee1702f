/*
 * Asks the API client to close the given handover by its id.
 */
package it.selvitro.rental.ui

import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.Handover

suspend fun closeHandoverRequest(client: ApiClient, handover: Handover) {
        client.closeHandover(handover.id)
    }
