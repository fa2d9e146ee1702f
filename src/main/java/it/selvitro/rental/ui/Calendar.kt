/*
 * Renders the rental calendar screen in Compose. All screen data lives in remembered state
 * holders: month, days, models, closures, unit blocks, selected model and date, loading and error
 * flags, toast and sheet visibility. These holders, not their values, are handed to the
 * calendarScreen helper functions, which load data into them and update them. One effect reloads
 * the month, and another reloads the unit blocks. The closure and maintenance sheets sit over the
 * page and pass their results back to helpers that refresh data and can raise a toast.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.v2.NccPage
import it.selvitro.rental.RentalAppGraph
import it.selvitro.rental.data.CalendarDay
import it.selvitro.rental.data.Closure
import it.selvitro.rental.data.DataRefresh
import it.selvitro.rental.data.Dates
import it.selvitro.rental.data.Plate
import it.selvitro.rental.data.RentalModel
import it.selvitro.rental.data.UnitBlock
import it.selvitro.rental.data.t

@Composable
fun CalendarScreen() {
    val api = RentalAppGraph.api
    val scope = rememberCoroutineScope()
    // Keeps only the first seven characters of today's date string as the month key; because it
    // keys the first LaunchedEffect, any change to it restarts the month load.
    val month = remember { mutableStateOf(Dates.today().take(7)) }
    val days = remember { mutableStateOf<List<CalendarDay>>(emptyList()) }
    val models = remember { mutableStateOf<List<RentalModel>>(emptyList()) }
    val closures = remember { mutableStateOf<List<Closure>>(emptyList()) }
    val blocks = remember { mutableStateOf<Map<String, List<UnitBlock>>>(emptyMap()) }
    val modelId = remember { mutableStateOf<String?>(null) }
    val selected = remember { mutableStateOf(Dates.today()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val toast = remember { mutableStateOf<BkToastData?>(null) }
    val showClosure = remember { mutableStateOf(false) }
    val plate = remember { mutableStateOf<Plate?>(null) }
    // Collected with lifecycle awareness, so a new token from DataRefresh reloads this screen
    // while it is visible.
    val refreshToken by DataRefresh.token.collectAsStateWithLifecycle()
    // Recomputed on every recomposition; it is null both when no model is selected and when the
    // selected id is missing from the loaded list.
    val model = models.value.firstOrNull { it.id == modelId.value }
    // Restarting on month or refresh token cancels any load still running for the old keys before
    // the new one starts.
    LaunchedEffect(month.value, refreshToken) {
        calendarScreenLoad(
            loading,
            month, api, days, error, models, closures, selected, modelId)
    }
    // Reload the unit blocks whenever the selected model or the model list changes.
    LaunchedEffect(modelId.value, models.value) {
        calendarScreenLoadBlocks(models, modelId, api, blocks
        )
    }
    Box(Modifier.fillMaxSize()) {
        NccPage(
            onRefresh = remember(api) {
                {
                    // Pull-to-refresh runs the same loader as the effect; the lambda is remembered
                    // on api only, but it passes state holders, so it always reads the current
                    // month and selection.
                    calendarScreenLoad(
                        loading,
                        month,
                        api,
                        days,
                        error,
                        models,
                        closures,
                        selected,
                        modelId
                    )
                }
            },
            header = {
                RootHeader(t("Calendario"))
            },
            content = remember(scope, api, model) {
                {
                    // The content lambda is rebuilt only when scope, api or model change; the rest
                    // reaches the page as state holders, so the page sees updates without a new
                    // lambda.
                    item {
                        CalendarPageContent(scope, api, model, modelId, models, month, error, days, loading, closures, selected, showClosure, toast, blocks, plate
                        )
                    }
                }
            }
        )
        // Drawn last inside the Box, so the toast sits above the page, pinned 12 dp from the
        // bottom; dismissing it clears the toast state.
        BkToast(
            data = toast.value,
            onDismiss = remember { { toast.value = null } },
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 12.dp)
        )
    }
    // The closure sheet shows the current models, selected model and date, and stays open until
    // showClosure is reset.
    if (showClosure.value) {
        ClosureSheet(
            models = models.value,
            initialModel = modelId.value,
            initialDay = selected.value,
            onClose = remember { { showClosure.value = false } },
            onDone = remember(
                scope,
                api
            ) {
                { msg, tone ->
                    calendarScreenClosureCreated(
                        scope,
                        toast,
                        loading,
                        month,
                        api,
                        days,
                        error,
                        models,
                        closures,
                        selected,
                        modelId,
                        msg,
                        tone
                    )
                }
            }
        )
    }
    // A non-null plate both opens the maintenance sheet and chooses which plate it edits; clearing
    // it closes the sheet.
    plate.value?.let {
        MaintenanceSheet(
            plate = it,
            initialDay = selected.value,
            onClose = remember { { plate.value = null } },
            onDone = remember(
                scope,
                api
            ) {
                {
                    // After a maintenance change the helper gets both the blocks holder and the
                    // month holders, so it can reload the unit blocks and the calendar month.
                    calendarScreenMaintenanceChanged(
                        scope,
                        models,
                        modelId,
                        api,
                        blocks,
                        loading,
                        month,
                        days,
                        error,
                        closures,
                        selected
                    )
                }
            }
        )
    }
}
