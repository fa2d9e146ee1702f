/*
 * Forwards a counterparts list load unchanged to counterpartsScreenLoad, which receives the client
 * plus the data and error states.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.CounterpartsResponse

suspend fun counterpartsLoad(
    api: ApiClient,
    data: MutableState<CounterpartsResponse?>,
    error: MutableState<String?>
) = counterpartsScreenLoad(api, data, error)
