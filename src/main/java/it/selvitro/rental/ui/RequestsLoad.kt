/*
 * Loads the requests screen by forwarding the API client, badge callback, screen name and the
 * caller's state holders to loadRequests.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.GaraCard
import it.selvitro.rental.data.GareBoard
import it.selvitro.rental.data.RentalModel
import it.selvitro.rental.data.RentalRequest

internal class RequestsLoad(
    private val onBadge: (Int) -> Unit,
    private val loading: MutableState<Boolean>,
    private val api: ApiClient,
    private val all: MutableState<List<RentalRequest>?>,
    private val error: MutableState<String?>,
    private val models: MutableState<List<RentalModel>?>,
    private val screen: String,
    private val board: MutableState<GareBoard?>,
    private val skew: MutableState<Long>,
    private val responding: MutableState<GaraCard?>,
) {
    /**
     * Each call reuses the screen string, callback and state holders given at construction; the
     * argument order must match loadRequests' parameters.
     */
    suspend fun invoke() {
        loadRequests(onBadge, loading, api, all, error, models, screen, board, skew, responding)
    }
}
