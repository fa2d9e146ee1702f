/*
 * Builds Compose pieces for two views: a month picker for accounting, and a
 * screen listing counterparts. The counterparts screen fetches its data through `load`, which runs
 * once on first display and again on pull-to-refresh. Tapping an entry stores its kind and item in
 * `selected`, which opens `CounterpartSheet` over the page.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import it.selvitro.core.design.v2.NccPage
import it.selvitro.rental.RentalAppGraph
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.AccountingRow
import it.selvitro.rental.data.Counterpart
import it.selvitro.rental.data.CounterpartsResponse
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.t
import it.selvitro.rental.data.userMessage
import kotlinx.coroutines.launch

@Composable
private fun ColumnScope.AccountingMonthFilter(months: List<String>, month: String, onMonthChange: (String) -> Unit) {
    PickerRow(
        label = t("Mostra"),
        options = months.map { it to it },
        selected = month,
        onSelect = onMonthChange,
        testTag = "acc-filter",
    )
}

// ────────────────────────────────────────────────────────────── external

@Composable
internal fun CounterpartsScreen(onBack: () -> Unit) {
    val api = RentalAppGraph.api
    val scope = rememberCoroutineScope()
    val data = remember { mutableStateOf<CounterpartsResponse?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val selected = remember { mutableStateOf<Pair<String, Counterpart?>?>(null) }
    // On success, `load` clears any earlier error; on failure, it keeps the previous data and only
    // sets the message.
    suspend fun load() {
        counterpartsLoad(api, data, error)
    }
    // A `Unit` key makes this run once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) { load() }

    NccPage(
        onRefresh = { load() },
        header = { PushHeader(title = t("Fornitori e colleghi"), kicker = t("Fuori SelviTro"), onBack = onBack) },
    ) {
        item {
            CounterpartsContent(data, error, { scope.launch { load() } }, { c -> scope.launch { restoreCounterpartAndReload(api, c, data, error) } }) { kind, item -> selected.value = kind to item }
        }
    }
    // The sheet shows only while `selected` holds a pair, and either callback closes it by
    // clearing `selected`.
    selected.value?.let { (kind, counterpart) ->
        CounterpartSheet(
            kind,
            counterpart,
            { selected.value = null },
            {
                selected.value = null
                // This callback is not a suspend function, so `load` runs in a coroutine from the
                // composition-bound scope.
                scope.launch { load() }
            },
        )
    }
}

/** Loads the counterparts into [data]; a failure keeps the list and sets only [error]. */
internal suspend fun counterpartsScreenLoad(
    api: ApiClient,
    data: MutableState<CounterpartsResponse?>,
    error: MutableState<String?>,
) {
    attempt { loadCounterparts(api) }
        .onSuccess { data.value = it; error.value = null }
        .onFailure { error.value = it.userMessage() }
}
