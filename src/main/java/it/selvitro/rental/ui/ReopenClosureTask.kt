/*
 * Asks the API to reopen one closure by its id, then branches on the outcome. On success it shows
 * an Ok toast and reloads the calendar through calendarScreenLoad. On failure it shows a Danger
 * toast with the error's user message and skips the reload.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToastData
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.CalendarDay
import it.selvitro.rental.data.Closure
import it.selvitro.rental.data.RentalModel
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.t
import it.selvitro.rental.data.userMessage

internal suspend fun reopenClosureTask(api: ApiClient, closure: Closure, toast: MutableState<BkToastData?>, loading: MutableState<Boolean>, month: MutableState<String>, days: MutableState<List<CalendarDay>>, error: MutableState<String?>, models: MutableState<List<RentalModel>>, closures: MutableState<List<Closure>>, selected: MutableState<String>, modelId: MutableState<String?>) {
    // Only the closure's id is sent; the rest of the Closure object is not used here.
    attempt { api.reopen(closure.id) }
        .onSuccess {
            calendarScreenSetToast(toast, BkToastData(t("Riaperto."), BkChipTone.Ok))
            // Runs after the toast is set and is awaited inside this suspend call, so the reopen
            // task finishes only once the reload returns.
            calendarScreenLoad(loading, month, api, days, error, models, closures, selected, modelId)
        }
        .onFailure { calendarScreenSetToast(toast, BkToastData(it.userMessage(), BkChipTone.Danger)) }
}
