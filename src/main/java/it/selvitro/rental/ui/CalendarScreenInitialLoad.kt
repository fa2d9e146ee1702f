/*
 * Starts the calendar screen's first load by passing every screen state straight to
 * calendarScreenLoad, unchanged and in its order, so callers need not know that parameter order.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.CalendarDay
import it.selvitro.rental.data.Closure
import it.selvitro.rental.data.RentalModel

internal suspend fun calendarScreenInitialLoad(
    loading: MutableState<Boolean>,
    month: MutableState<String>,
    api: ApiClient,
    days: MutableState<List<CalendarDay>>,
    error: MutableState<String?>,
    models: MutableState<List<RentalModel>>,
    closures: MutableState<List<Closure>>,
    selected: MutableState<String>,
    modelId: MutableState<String?>,
) = calendarScreenLoad(loading, month, api, days, error, models, closures, selected, modelId)
