package it.selvitro.rental.ui

import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.GaraCandidate
import it.selvitro.rental.data.GaraCard
import it.selvitro.rental.data.GaraOfferResult

/** Sends the candidate's offer for a gara. */
suspend fun sendGaraOffer(
    client: ApiClient,
    card: GaraCard,
    candidate: GaraCandidate,
    price: Double?,
    confirmLow: Boolean,
): GaraOfferResult = client.offerGara(card.jobId, candidate.inventoryId, price, confirmLow)
