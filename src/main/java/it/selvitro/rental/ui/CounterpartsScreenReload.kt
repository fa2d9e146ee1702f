package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.CounterpartsResponse

/** Ricarica la lista delle controparti. */
suspend fun counterpartsScreenReload(
    api: ApiClient,
    data: MutableState<CounterpartsResponse?>,
    error: MutableState<String?>,
) = counterpartsScreenLoad(api, data, error)
