/*
 * Answers a service recap with the "ack" reply and returns the recap the API sends back.
 */
package it.selvitro.rental.ui

import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.ServiceRecap

suspend fun ackRequest(api: ApiClient, recap: ServiceRecap): ServiceRecap =
    api.answerRecap(recap.id, "ack")
