/*
 * Loads one month of calendar data into Compose state holders for the calendar screen.
 * calendarScreenLoad derives a from/to range from the month string, fetches calendar days, rental
 * models and closures through ApiClient, then adjusts the selected date and, on a debug screen,
 * the selected model. The one-line helpers only read or write a MutableState's value, so the
 * loader and the screen share the same holders.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkToastData
import it.selvitro.rental.DebugScreen
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.CalendarDay
import it.selvitro.rental.data.CalendarLogic
import it.selvitro.rental.data.Closure
import it.selvitro.rental.data.Dates
import it.selvitro.rental.data.Plate
import it.selvitro.rental.data.RentalModel
import it.selvitro.rental.data.UnitBlock
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.userMessage

// State readers and writers for the calendar screen, and the routine that
// loads the calendar days, rental models and closures for a month.
private fun monthOf(state: MutableState<String>) = state.value
private fun calendarDaysOf(state: MutableState<List<CalendarDay>>) = state.value
private fun setCalendarDays(state: MutableState<List<CalendarDay>>, value: List<CalendarDay>) { state.value = value }
private fun modelsOf(state: MutableState<List<RentalModel>>) = state.value
private fun setModels(state: MutableState<List<RentalModel>>, value: List<RentalModel>) { state.value = value }
private fun closuresOf(state: MutableState<List<Closure>>) = state.value
private fun setClosures(state: MutableState<List<Closure>>, value: List<Closure>) { state.value = value }
private fun unitBlocksOf(state: MutableState<Map<String, List<UnitBlock>>>) = state.value
private fun selectedIdOf(state: MutableState<String?>) = state.value
private fun setSelectedId(state: MutableState<String?>, value: String?) { state.value = value }
private fun selectedDateOf(state: MutableState<String>) = state.value
private fun setSelectedDate(state: MutableState<String>, value: String) { state.value = value }
private fun loadingOf(state: MutableState<Boolean>) = state.value
private fun setLoading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun errorOf(state: MutableState<String?>) = state.value
private fun setError(state: MutableState<String?>, value: String?) { state.value = value }
private fun toastOf(state: MutableState<BkToastData?>) = state.value
internal fun calendarScreenSetToast(state: MutableState<BkToastData?>, value: BkToastData) { state.value = value }
private fun dialogOpenOf(state: MutableState<Boolean>) = state.value
private fun setDialogOpen(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun plateOf(state: MutableState<Plate?>) = state.value

internal suspend fun calendarScreenLoad(
    loading: MutableState<Boolean>,
    month: MutableState<String>,
    client: ApiClient,
    calendarDays: MutableState<List<CalendarDay>>,
    error: MutableState<String?>,
    models: MutableState<List<RentalModel>>,
    closures: MutableState<List<Closure>>,
    selectedDate: MutableState<String>,
    selectedId: MutableState<String?>,
) {
    setLoading(loading, true)
    val (from, to) = CalendarLogic.monthRange(monthOf(month))
    // Only the calendar fetch touches the error state: success clears any earlier message, and
    // failure stores its user-facing text while the previous days stay shown.
    attempt { client.calendar(from, to) }
        .onSuccess { setCalendarDays(calendarDays, it); setError(error, null) }
        .onFailure { setError(error, it.userMessage()) }
    // A failed models fetch is ignored, so the previous model list is kept.
    attempt { client.models() }
        .onSuccess { setModels(models, it) }
    // Unlike models, closures fall back to an empty list when the fetch fails.
    setClosures(closures, attempt { client.closures(from, to) }.getOrNull() ?: emptyList())
    // A selection already inside the month is kept; otherwise today is chosen when its first seven
    // characters equal the month string, else the range start.
    if (!selectedDateOf(selectedDate).startsWith(monthOf(month))) {
        val today = Dates.today()
        setSelectedDate(selectedDate, if (monthOf(month) == today.take(7)) today else from)
    }
    if (DebugScreen.value == "calendar-model" && selectedIdOf(selectedId) == null) {
        setSelectedId(selectedId, modelsOf(models).firstOrNull()?.id)
    }
    setLoading(loading, false)
}
