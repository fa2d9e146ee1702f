/*
 * Exposes the Today screen load as a suspend function that hands every state holder, unchanged and
 * in the same order, to todayScreenLoad.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.RentalModel
import it.selvitro.rental.data.RentalRequest

/**
 * Suspends until todayScreenLoad finishes and yields its result as its own.
 */
suspend fun loadTodayScreen(
    loading: MutableState<Boolean>,
    api: ApiClient,
    requests: MutableState<List<RentalRequest>>,
    error: MutableState<String>,
    models: MutableState<List<RentalModel>>,
    reminderSeen: MutableState<Boolean>,
    directOn: MutableState<Boolean>,
) = todayScreenLoad(loading, api, requests, error, models, reminderSeen, directOn)
