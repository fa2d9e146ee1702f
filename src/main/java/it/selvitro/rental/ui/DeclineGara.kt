/*
 * Declines a gara by passing the card's jobId to the API, and returns nothing.
 */
package it.selvitro.rental.ui

import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.GaraCard

internal class DeclineGara(private val api: ApiClient, private val card: GaraCard) {
    suspend fun invoke() {
        api.declineGara(card.jobId)
    }
}
