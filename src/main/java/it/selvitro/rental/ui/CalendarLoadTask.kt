/*
 * Forwards every state holder unchanged to calendarScreenLoad, so callers can start a calendar
 * load through one suspend entry point.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.CalendarDay
import it.selvitro.rental.data.Closure
import it.selvitro.rental.data.RentalModel

/**
 * Takes the arguments in calendarScreenLoad's order and forwards them in that order.
 */
internal suspend fun calendarLoadTask(loading: MutableState<Boolean>, month: MutableState<String>, api: ApiClient, days: MutableState<List<CalendarDay>>, error: MutableState<String?>, models: MutableState<List<RentalModel>>, closures: MutableState<List<Closure>>, selected: MutableState<String>, modelId: MutableState<String?>) = calendarScreenLoad(loading, month, api, days, error, models, closures, selected, modelId)
