/*
 * Sends an accept or decline answer for one rental request, using the request's id and the accept
 * flag.
 */
package it.selvitro.rental.ui

import it.selvitro.rental.data.AnswerOutcome
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.RentalRequest

private class AnswerRentalRequest(private val api: ApiClient, private val r: RentalRequest, private val accept: Boolean) {
    suspend fun invoke(): AnswerOutcome {
        return api.answer(r.id, accept)
    }
}
