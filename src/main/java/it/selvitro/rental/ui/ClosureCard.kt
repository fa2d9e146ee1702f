/*
 * Renders one closure row and maps calendar day tones to colours, and wraps each closure, plate
 * and toast action in a coroutine launched on the caller's scope. The wrappers return at once and
 * hand the shared MutableState holders to the named routine, so screen state changes only when
 * that routine writes to them. Callers must keep the scope alive until the work finishes, because
 * cancelling it cancels any routine still running.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.v2.NccButton
import it.selvitro.core.design.v2.NccButtonStyle
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.CalendarDay
import it.selvitro.rental.data.CalendarLogic
import it.selvitro.rental.data.Closure
import it.selvitro.rental.data.Dates
import it.selvitro.rental.data.Plate
import it.selvitro.rental.data.RentalModel
import it.selvitro.rental.data.UnitBlock
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.t

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Launches the closure load without waiting, so the caller goes on at once and the holders passed
 * in are filled later.
 */
private fun reloadClosures(
    modelsState: MutableState<List<RentalModel>>,
    closuresState: MutableState<List<Closure>>,
    client: ApiClient,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    selectedState: MutableState<String>,
    dialogState: MutableState<Boolean>,
    plateState: MutableState<Plate?>,
    toastState: MutableState<BkToastData?>,
    currentMonth: MutableState<String>,
    calendarDays: MutableState<List<CalendarDay>>,
    selectedModelId: MutableState<String?>,
    scope: CoroutineScope,
) {
    scope.launch { calendarScreenLoad(loadingState, currentMonth, client, calendarDays, errorState, modelsState, closuresState, selectedState, selectedModelId) }
}

/**
 * The ColumnScope receiver means this card can only be placed inside a Column's content. Inside
 * it, the Row lambda's scope supplies the weight modifier below.
 */
@Composable
internal fun ColumnScope.ClosureCard(
    closure: Closure,
    modelsState: MutableState<List<RentalModel>>,
    closuresState: MutableState<List<Closure>>,
    client: ApiClient,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    selectedState: MutableState<String>,
    dialogState: MutableState<Boolean>,
    plateState: MutableState<Plate?>,
    toastState: MutableState<BkToastData?>,
    busyState: MutableState<Boolean>,
    currentMonth: MutableState<String>,
    calendarDays: MutableState<List<CalendarDay>>,
    selectedModelId: MutableState<String?>,
    scope: CoroutineScope,
) {
    // Solo testo + bottone "Riapri".
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // A one-day closure shows a single short date, and any longer span shows as "from →
            // to".
            Txt(
                if (closure.from == closure.to) Dates.short(closure.from)
                else "${Dates.short(closure.from)} → ${Dates.short(closure.to)}",
                size = 15, weight = FontWeight.SemiBold,
            )
            // The scope label falls back to "Tutta la sede" in two cases: when modelId is null,
            // and when no loaded model has that id. Otherwise it shows the matching model's name,
            // so a list of models still loading also gives the fallback.
            val scopeLabel = closure.modelId?.let { id -> modelsState.value.firstOrNull { it.id == id }?.name ?: t("Tutta la sede") }
                ?: t("Tutta la sede")
            // filterNotNull drops a missing reason, so the line shows only the scope label when
            // reason is null. With a reason it reads, for example, "Tutta la sede · reason".
            Txt(listOf<String?>(scopeLabel, closure.reason).filterNotNull().joinToString(" · "), size = 13, color = BkColor.muted)
        }

        // The fixed 110 dp width leaves the weighted text column all the remaining space. The test
        // tag carries the closure id, so each row's button can be found on its own.
        NccButton(
            t("Riapri"), style = NccButtonStyle.Text,
            modifier = Modifier.width(110.dp).testTag("closure-reopen-${closure.id}"),
        ) { reopenClosure(closure, modelsState, closuresState, client, loadingState, errorState, selectedState, dialogState, plateState, toastState, busyState, currentMonth, calendarDays, selectedModelId, scope) }
    }
}

/**
 * Launches the reopen for this closure; reopenClosureTask shows its toast and reloads the month.
 */
private fun reopenClosure(
    closure: Closure,
    modelsState: MutableState<List<RentalModel>>,
    closuresState: MutableState<List<Closure>>,
    client: ApiClient,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    selectedState: MutableState<String>,
    dialogState: MutableState<Boolean>,
    plateState: MutableState<Plate?>,
    toastState: MutableState<BkToastData?>,
    busyState: MutableState<Boolean>,
    currentMonth: MutableState<String>,
    calendarDays: MutableState<List<CalendarDay>>,
    selectedModelId: MutableState<String?>,
    scope: CoroutineScope,
) {
    scope.launch {
        reopenClosureTask(
            client, closure, toastState, loadingState, currentMonth, calendarDays, errorState,
            modelsState, closuresState, selectedState, selectedModelId,
        )
    }
}

/**
 * Launches the assignment of the plate to the given block. It also passes refreshCalendarState,
 * unlike the closure wrappers, so that flag can be set for the calendar to reload.
 */
private fun assignPlate(
    plate: Plate,
    blockModel: UnitBlock,
    modelsState: MutableState<List<RentalModel>>,
    closuresState: MutableState<List<Closure>>,
    client: ApiClient,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    selectedState: MutableState<Plate?>,
    dialogState: MutableState<Boolean>,
    plateState: MutableState<Plate?>,
    toastState: MutableState<BkToastData?>,
    busyState: MutableState<Boolean>,
    refreshCalendarState: MutableState<Boolean>,
    scope: CoroutineScope,
) {
    scope.launch {
        attempt { client.addBlock(plate.id, blockModel.from, blockModel.to, blockModel.reason) }
            .onSuccess { refreshCalendarState.value = true }
    }
}

/**
 * Launches the removal of a block from its plate; removeBlockTask reloads the blocks and the month.
 */
internal fun removeBlock(
    scope: CoroutineScope,
    client: ApiClient,
    plate: Plate,
    block: UnitBlock,
    fleet: MutableState<List<RentalModel>>,
    selectedModelId: MutableState<String?>,
    blocksByPlate: MutableState<Map<String, List<UnitBlock>>>,
    loading: MutableState<Boolean>,
    currentMonth: MutableState<String>,
    calendarDays: MutableState<List<CalendarDay>>,
    errorMessage: MutableState<String?>,
    closures: MutableState<List<Closure>>,
    selectedDate: MutableState<String>,
    toast: MutableState<BkToastData?>,
) {
    scope.launch {
        removeBlockTask(
            client, plate, block, fleet, selectedModelId, blocksByPlate, loading, currentMonth, calendarDays,
            errorMessage, closures, selectedDate, toast,
        )
    }
}

/**
 * Launches the month load again, for the retry of a failed load.
 */
internal fun reloadCalendar(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    currentMonth: MutableState<String>,
    client: ApiClient,
    calendarDays: MutableState<List<CalendarDay>>,
    errorMessage: MutableState<String?>,
    fleet: MutableState<List<RentalModel>>,
    closures: MutableState<List<Closure>>,
    selectedDate: MutableState<String>,
    selectedModelId: MutableState<String?>,
) {
    scope.launch {
        calendarLoadTask(loading, currentMonth, client, calendarDays, errorMessage, fleet, closures, selectedDate, selectedModelId)
    }
}

/**
 * After the closure sheet saved: its message as a toast, then the month again with the closure.
 */
internal fun calendarScreenClosureCreated(
    scope: CoroutineScope,
    toast: MutableState<BkToastData?>,
    loading: MutableState<Boolean>,
    month: MutableState<String>,
    api: ApiClient,
    days: MutableState<List<CalendarDay>>,
    error: MutableState<String?>,
    models: MutableState<List<RentalModel>>,
    closures: MutableState<List<Closure>>,
    selected: MutableState<String>,
    modelId: MutableState<String?>,
    msg: String,
    tone: BkChipTone,
) {
    calendarScreenSetToast(toast, BkToastData(msg, tone))
    scope.launch { calendarScreenLoad(loading, month, api, days, error, models, closures, selected, modelId) }
}

/**
 * After a maintenance block was saved: the plate blocks, then the month, again.
 */
internal fun calendarScreenMaintenanceChanged(
    scope: CoroutineScope,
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
    scope.launch { calendarScreenBlocksThenLoad(models, modelId, api, blocks, loading, month, days, error, closures, selected) }
}

/**
 * A plain assignment on the caller's thread, so composables that read plateState recompose with
 * the new plate.
 */
private fun pickPlate(plate: Plate, plateState: MutableState<Plate>) {
    plateState.value = plate
}

/**
 * The toast is set at once, before the launch, so it appears even while the following refresh is
 * still pending or if that refresh fails.
 */
private fun showToast(
    msg: String,
    tone: BkChipTone,
    toastState: MutableState<BkToastData>,
    closuresState: MutableState<List<Closure>>,
    loadingState: MutableState<Boolean>,
    client: ApiClient,
    errorState: MutableState<String?>,
    selectedState: MutableState<String>,
    dialogState: MutableState<Boolean>,
    plateState: MutableState<Plate?>,
    busyState: MutableState<Boolean>,
    refreshCalendarState: MutableState<Boolean>,
    modelsState: MutableState<List<RentalModel>>,
    currentMonth: MutableState<String>,
    calendarDays: MutableState<List<CalendarDay>>,
    selectedModelId: MutableState<String?>,
    scope: CoroutineScope,
) {
    toastState.value = BkToastData(msg, tone)
    scope.launch {
        calendarScreenLoad(loadingState, currentMonth, client, calendarDays, errorState, modelsState, closuresState, selectedState, selectedModelId)
    }
}

/**
 * Launches a calendar refresh with busyState included, and returns before it completes.
 */
private fun refreshClosures(
    modelsState: MutableState<List<RentalModel>>,
    closuresState: MutableState<List<Closure>>,
    client: ApiClient,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    selectedState: MutableState<String>,
    dialogState: MutableState<Boolean>,
    plateState: MutableState<Plate?>,
    toastState: MutableState<BkToastData?>,
    busyState: MutableState<Boolean>,
    currentMonth: MutableState<String>,
    calendarDays: MutableState<List<CalendarDay>>,
    selectedModelId: MutableState<String?>,
    scope: CoroutineScope,
) {
    scope.launch { calendarScreenLoad(loadingState, currentMonth, client, calendarDays, errorState, modelsState, closuresState, selectedState, selectedModelId) }
}

/**
 * This when has no else branch, so it must cover every DayTone case. A new case must be mapped
 * here before this compiles. None maps to Transparent, so those days get no visible tint.
 */
internal fun toneColor(t: CalendarLogic.DayTone): Color = when (t) {
    CalendarLogic.DayTone.Free -> BkColor.ok
    CalendarLogic.DayTone.Partial -> BkColor.amber
    CalendarLogic.DayTone.Full -> BkColor.danger
    CalendarLogic.DayTone.Closed -> BkColor.faint
    CalendarLogic.DayTone.None -> Color.Transparent
}
