/*
 * Sends an accept or decline answer for a request known only by its id string.
 */
package it.selvitro.rental.ui

import it.selvitro.rental.data.AnswerOutcome
import it.selvitro.rental.data.ApiClient

internal class AnswerRequest(private val api: ApiClient, private val requestId: String, private val accept: Boolean) {
    suspend fun invoke(): AnswerOutcome {
        return api.answer(requestId, accept)
    }
}
