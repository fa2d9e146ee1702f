/*
 * Loads one booking's details by handing the request id, API client and the caller's Compose state
 * holders to loadBookingDetail. The holders cover the loading flag, error text, request, model,
 * thread id, voucher, handover pair and contract.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.HandoverPair
import it.selvitro.rental.data.RentalContract
import it.selvitro.rental.data.RentalModel
import it.selvitro.rental.data.RentalRequest
import it.selvitro.rental.data.RentalVoucher

internal class BookingDetailLoad(
    private val loading: MutableState<Boolean>,
    private val api: ApiClient,
    private val requestId: String,
    private val request: MutableState<RentalRequest?>,
    private val error: MutableState<String?>,
    private val model: MutableState<RentalModel?>,
    private val threadId: MutableState<String?>,
    private val voucher: MutableState<RentalVoucher?>,
    private val handovers: MutableState<HandoverPair?>,
    private val contract: MutableState<RentalContract?>,
) {
    /**
     * Takes no arguments: every call reuses the id and state holders fixed at construction, so
     * repeated calls act on the same states.
     */
    suspend fun invoke() {
        loadBookingDetail(loading, api, requestId, request, error, model, threadId, voucher, handovers, contract)
    }
}
