/*
 * Builds a one-line summary of rental counts and a screen that shows one month's accounting. The
 * screen keeps the filter, the loaded accounting and an error message in remembered state. Its
 * local load function is the only writer of data and error. A launched effect calls load whenever
 * month, filter or version changes, and a retry or reload calls it again. AccountingMonthBody only
 * reads that state and reports filter changes back.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import it.selvitro.core.design.v2.NccPage
import it.selvitro.rental.RentalAppGraph
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.ExtLogic
import it.selvitro.rental.data.RentalAccounting
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.t
import it.selvitro.rental.data.tf
import it.selvitro.rental.data.userMessage
import kotlinx.coroutines.launch

fun countLine(count: Int, extCount: Int): String {
    // A zero count returns the no-rentals text even when extCount is not zero.
    if (count == 0) return t("Nessun noleggio")
    var line = if (count == 1) t("1 noleggio") else tf("%d noleggi", count)
    if (extCount != 0) {
        // With count 3 and extCount 1, the result is the three-rentals text, a middle dot, then
        // the one-external text.
        line += " · " + if (extCount == 1) t("1 esterno") else tf(
            "%d esterni",
            extCount
        )
    }
    return line
}

@Composable
internal fun AccountingMonthScreen(
    month: String,
    version: Int,
    onBack: () -> Unit,
    open: (String) -> Unit,
) {
    val api = RentalAppGraph.api
    val scope = rememberCoroutineScope()
    val filterState = remember { mutableStateOf("all") }
    var filter by filterState
    val dataState = remember { mutableStateOf<RentalAccounting?>(null) }
    val data by dataState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState

    /** Loads the accounting of the month for the current filter into data and error. */
    suspend fun load() {
        accountingMonthLoad(api, month, filterState, dataState, errorState)
    }

    // Setting filter through onFilter restarts this effect, and a new version from the caller
    // forces a reload of the same month.
    LaunchedEffect(month, filter, version) { load() }
    NccPage(
        onRefresh = { load() },
        header = { PushHeader(ExtLogic.monthTitle(month), t("Contabilità"), onBack) },
    ) {
        item {
            AccountingMonthBody(
                accounting = data,
                filter = filter,
                error = error,
                onFilter = { filter = it },
                onReload = { scope.launch { load() } },
                onOpen = { open(it.id) },
            )
        }
    }
}

/** Loads the accounting of [month] with the filter of [filterState] into [dataState], or the message into [errorState]. */
internal suspend fun accountingMonthScreenLoad(
    api: ApiClient,
    month: String,
    filterState: MutableState<String>,
    dataState: MutableState<RentalAccounting?>,
    errorState: MutableState<String?>,
) {
    val filter by filterState
    var data by dataState
    var error by errorState
    // The first four characters of month are parsed as the year, so a month not starting with
    // digits makes toInt throw. A result for a filter no longer chosen is dropped: that filter's
    // own load fills the screen.
    val requested = filter
    val result = attempt {
        api.accounting(
            month.take(4).toInt(),
            month,
            requested
        )
    }
    if (filter != requested) return
    result.onSuccess {
        data = it
        error = null
    }
    // On failure, data keeps its last loaded value, so the body can show old figures next to
    // the error.
    result.onFailure { error = it.userMessage() }
}
