/*
 * Sends a review action for a rental request's contract and returns the contract the API gives
 * back.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.RentalContract
import it.selvitro.rental.data.RentalRequest

/**
 * The reason text is sent only when action is "reject"; any other action sends null.
 */
internal suspend fun documentsReviewAct(
    api: ApiClient,
    request: RentalRequest,
    action: String,
    reason: MutableState<String>,
): RentalContract = api.contractAction(
    request.id,
    action,
    if (action == "reject") reason.value else null,
)
