/*
 * Runs two loaders in turn against the same ApiClient: calendarScreenLoadBlocks receives the
 * models, model id and block map, then calendarScreenLoad receives the remaining screen states.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.CalendarDay
import it.selvitro.rental.data.Closure
import it.selvitro.rental.data.RentalModel
import it.selvitro.rental.data.UnitBlock

internal suspend fun calendarScreenBlocksThenLoad(
    models: MutableState<List<RentalModel>>,
    modelId: MutableState<String?>,
    api: ApiClient,
    blocks: MutableState<Map<String, List<UnitBlock>>>,
    loading: MutableState<Boolean>,
    month: MutableState<String>,
    days: MutableState<List<CalendarDay>>,
    error: MutableState<String?>,
    closures: MutableState<List<Closure>>,
    selected: MutableState<String>,
) {
    // This suspend call is awaited, so the block load finishes before the screen load below
    // begins.
    calendarScreenLoadBlocks(models, modelId, api, blocks)
    calendarScreenLoad(loading, month, api, days, error, models, closures, selected, modelId)
}
