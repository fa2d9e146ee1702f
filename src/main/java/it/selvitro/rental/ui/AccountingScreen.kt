/*
 * Shows one year's accounting on a page with a back header, loading it through loadAccounting
 * whenever the year or version changes and on pull-to-refresh. The year, data and error states are
 * passed to AccountingItem together with scope, api and openMonth.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import it.selvitro.core.design.v2.NccPage
import it.selvitro.rental.RentalAppGraph
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.ExtLogic
import it.selvitro.rental.data.RentalAccounting
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.t
import it.selvitro.rental.data.userMessage

// --- Accounting ---
@Composable
internal fun AccountingScreen(version: Int, onBack: () -> Unit, openMonth: (String) -> Unit) {
    val api = RentalAppGraph.api
    val scope = rememberCoroutineScope()
    // The starting year is the first four characters of ExtLogic.currentMonth() parsed with toInt,
    // which throws if they are not digits.
    val year = remember { mutableStateOf(ExtLogic.currentMonth().take(4).toInt()) }
    val data = remember { mutableStateOf<RentalAccounting?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Changing year.value or version restarts this effect and reloads.
    LaunchedEffect(year.value, version) {
        accountingYearLoad(api, year, data, error)
    }
    NccPage(onRefresh = { accountingYearLoad(api, year, data, error) }, header = {
        PushHeader(
            t("Contabilità"),
            t("Fuori SelviTro"),
            onBack,
        )
    }) {
        item {
            AccountingItem(
                scope, api, year, data, error,
                { openMonth(it.month) }
            )
        }
    }
}

// Loads the accounting of the selected year into data, or the error message into error.
internal suspend fun accountingScreenLoad(
    api: ApiClient,
    year: MutableState<Int>,
    data: MutableState<RentalAccounting?>,
    error: MutableState<String?>,
) {
    // A failure sets only error, so the data from the last success stays in place. A result for a
    // year no longer shown is dropped: that year's own load fills the screen.
    val requested = year.value
    attempt { api.accounting(requested, null, "all") }
        .also { if (year.value != requested) return }
        .onSuccess { data.value = it; error.value = null }
        .onFailure { error.value = userMessage(it) }
}
