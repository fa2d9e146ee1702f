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
import it.selvitro.rental.data.CalendarLogic
import it.selvitro.rental.data.Closure
import it.selvitro.rental.data.Dates
import it.selvitro.rental.data.Plate
import it.selvitro.rental.data.RentalModel
import it.selvitro.rental.data.UnitBlock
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
    selectedState: MutableState<Plate?>,
    dialogState: MutableState<Boolean>,
    plateState: MutableState<Plate?>,
    toastState: MutableState<BkToastData?>,
    scope: CoroutineScope,
) {
    scope.launch { loadClosures(modelsState, closuresState, client, loadingState, errorState, selectedState, dialogState, plateState, toastState) }
}

/**
 * The ColumnScope receiver means this card can only be placed inside a Column's content. Inside
 * it, the Row lambda's scope supplies the weight modifier below.
 */
@Composable
private fun ColumnScope.ClosureCard(
    closure: Closure,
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
            val scope_ = closure.modelId?.let { id -> modelsState.value.firstOrNull { it.id == id }?.name ?: t("Tutta la sede") }
                ?: t("Tutta la sede")
            // filterNotNull drops a missing reason, so the line shows only the scope label when
            // reason is null. With a reason it reads, for example, "Tutta la sede · reason".
            val how = listOf<String?>(scope_, closure.reason).filterNotNull().joinToString(" · ")
            Txt(how, size = 13, color = BkColor.muted)
        }

        // The fixed 110 dp width leaves the weighted text column all the remaining space. The test
        // tag carries the closure id, so each row's button can be found on its own.
        NccButton(
            t("Riapri"), style = NccButtonStyle.Text,
            modifier = Modifier.width(110.dp).testTag("closure-reopen-${closure.id}"),
        ) { reopenClosure(closure, modelsState, closuresState, client, loadingState, errorState, selectedState, dialogState, plateState, toastState, busyState, scope) }
    }
}

/**
 * Launches the reopen for this closure. It also passes busyState, so the launched work can mark
 * the screen busy while it runs.
 */
private fun reopenClosure(
    closure: Closure,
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
    scope: CoroutineScope,
) {
    scope.launch {
        performReopen(
            closure, modelsState, closuresState, client,
            loadingState, errorState, selectedState, dialogState, plateState, toastState, busyState,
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
        performAssign(
            plate, blockModel, modelsState, closuresState, client,
            loadingState, errorState, selectedState, dialogState, plateState,
            toastState, busyState, refreshCalendarState,
        )
    }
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
    selectedState: MutableState<Plate?>,
    dialogState: MutableState<Boolean>,
    plateState: MutableState<Plate?>,
    busyState: MutableState<Boolean>,
    refreshCalendarState: MutableState<Boolean>,
    scope: CoroutineScope,
) {
    toastState.value = BkToastData(msg, tone)
    scope.launch {
        refreshAfterToast(
            closuresState, loadingState, client, errorState, selectedState, dialogState, plateState,
            busyState, refreshCalendarState,
        )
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
    selectedState: MutableState<Plate?>,
    dialogState: MutableState<Boolean>,
    plateState: MutableState<Plate?>,
    toastState: MutableState<BkToastData?>,
    busyState: MutableState<Boolean>,
    scope: CoroutineScope,
) {
    scope.launch { refreshCalendar(modelsState, closuresState, client, loadingState, errorState, selectedState, dialogState, plateState, toastState, busyState) }
}

/**
 * This when has no else branch, so it must cover every DayTone case. A new case must be mapped
 * here before this compiles. None maps to Transparent, so those days get no visible tint.
 */
private fun toneColor(t: CalendarLogic.DayTone): Color = when (t) {
    CalendarLogic.DayTone.Free -> BkColor.ok
    CalendarLogic.DayTone.Partial -> BkColor.amber
    CalendarLogic.DayTone.Full -> BkColor.danger
    CalendarLogic.DayTone.Closed -> BkColor.faint
    CalendarLogic.DayTone.None -> Color.Transparent
}
