/*
 * Shows the external-rental accounting for one year, which is kept in Compose state. Each change
 * of the year reloads that year's RentalAccounting from ApiClient on the IO dispatcher. The result
 * picks one of three views: an error with a retry, a loading state, or one card per month. Tapping
 * a card passes its AccountingMonthSummary to the caller through onOpenMonth, so the screen does
 * no navigation itself. YearSwitcher only reports arrow presses, and the screen applies the year
 * change.
 */
package it.selvitro.rental.ui

import android.text.format.DateFormat
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.v2.NccCard
import it.selvitro.core.design.v2.NccNotice
import it.selvitro.core.design.v2.NccNoticeTone
import it.selvitro.core.design.v2.NccRadius
import it.selvitro.rental.data.AccountingMonthSummary
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.ExtLogic
import it.selvitro.rental.data.Money
import it.selvitro.rental.data.RentalAccounting
import it.selvitro.rental.data.t
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun currentYear(): Int {
    // Formats the current time as a four-digit year string; if that string does not parse as an
    // integer, a fixed fallback year is returned instead.
    val ts = DateFormat.format("yyyy", System.currentTimeMillis()).toString()
    return ts.toIntOrNull() ?: 2026
}

/** `N operazioni · di cui M su noleggi esterni`. */
private fun operationsLine(count: Int, extCount: Int): String = buildString {
    // With extCount 0 only the first part appears, e.g. operationsLine(5, 0) gives "5 operazioni",
    // while operationsLine(5, 2) appends " · di cui 2 su noleggi esterni"; both phrases pass through t.
    append("$count ${t("operazioni")}")
    if (extCount > 0) append(" · di cui $extCount ${t("su noleggi esterni")}")
}

/**
 * Contabilità esterni: switcher anno, avviso se non ancora attiva, nota sui
 * netti e una card per mese con numero di operazioni e margine.
 */
@Composable
fun AccountingScreen(client: ApiClient, onOpenMonth: (AccountingMonthSummary) -> Unit, onBack: (() -> Unit)? = null) {
    val scope = rememberCoroutineScope()
    val yearState = remember { mutableStateOf(currentYear()) }
    var year by yearState
    // Null means no result yet or the last load failed. It is not cleared when the year changes,
    // so the previous year's months stay on screen until the new load finishes.
    val accountingState = remember { mutableStateOf<RentalAccounting?>(null) }
    var accounting by accountingState
    val errorState = remember { mutableStateOf<String?>(null) }
    var accountErr by errorState

    // Keyed on year, so each year change cancels a load still running for the old year and starts
    // a new one. Clearing accountErr first makes the view show Loading rather than an old error.
    LaunchedEffect(year) {
        accountErr = null
        try {
            accounting = withContext(Dispatchers.IO) { client.accounting(year) }
        } catch (e: Exception) {
            accounting = null
            accountErr = ApiClient.errorMessage(e)
        }
    }

    SubPage(t("Contabilità esterni"), back = onBack) {
        LazyColumn {
            item {
                AccountingItem(scope, client, yearState, accountingState, errorState, onOpenMonth)
            }
        }
    }
}

/** The year switcher, the notice and a card per month; a tap hands the month to [onOpenMonth]. */
@Composable
internal fun AccountingItem(
    scope: CoroutineScope,
    client: ApiClient,
    yearState: MutableState<Int>,
    data: MutableState<RentalAccounting?>,
    error: MutableState<String?>,
    onOpenMonth: (AccountingMonthSummary) -> Unit,
) {
    var year by yearState
    var accounting by data
    var accountErr by error
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        YearSwitcher(
            year.toString(),
            t("Anno precedente"),
            t("Anno successivo"),
            onPrevious = { year -= 1 },
            onNext = { year += 1 },
        )
        val months = accounting
        // The error view is chosen only when there is no data; when both values are
        // null, a load is in flight and Loading is shown.
        if (months == null && accountErr != null) {
            // The ?: is needed because a delegated var cannot be smart-cast to
            // non-null.
            LoadError(accountErr ?: "") {
                // Retry repeats the effect's load on the remembered scope for the year
                // shown at tap time. Clearing accountErr switches the view to Loading
                // while it runs. If another year is shown by the time it returns, that
                // year's own load fills the screen and this result is dropped.
                scope.launch {
                    val shown = year
                    accountErr = null
                    try {
                        val loaded = withContext(Dispatchers.IO) { client.accounting(shown) }
                        if (year == shown) accounting = loaded
                    } catch (e: Exception) {
                        if (year == shown) { accounting = null; accountErr = ApiClient.errorMessage(e) }
                    }
                }
            }
        } else if (months == null) {
            Loading()
        } else {
            // When ready is false the notice is added above the note, but the month
            // cards are still listed.
            if (!months.ready) {
                NccNotice(NccNoticeTone.Amber, t("La contabilità esterna sarà attiva a breve."))
            }
            NoteRow(
                Icons.Filled.Info,
                t("Solo i tuoi netti: i noleggi SelviTro contano per il saldo che incassi al ritiro."),
            )
            for (summary in months.months) {
                // Clipping before clickable keeps the press ripple inside the rounded
                // card. The test tag includes the month value, so tests can find a
                // single month's card.
                NccCard(Modifier.clip(RoundedCornerShape(NccRadius.card)).clickable { onOpenMonth(summary) }.testTag("acc-month-${summary.month}"), padding = 14.dp) {
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // weight(1f) lets the title column take the free width, which
                        // pushes the margin column to the right edge.
                        Column(
                            modifier = Modifier.weight(1f),
                            verticalArrangement = Arrangement.spacedBy(3.dp),
                        ) {
                            Txt(ExtLogic.monthTitle(summary.month), 16, FontWeight.Bold)
                            Txt(operationsLine(summary.count, summary.extCount), 13, color = BkColor.Muted)
                        }
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.End,
                        ) {
                            Txt(Money.euro(summary.margin), 16, FontWeight.Bold)
                            Txt(t("Margine"), 12, color = BkColor.Muted)
                        }
                    }
                }
            }
        }
    }
}

/** Switcher: riga con titolo centrale e frecce. */
@Composable
private fun YearSwitcher(title: String, prevLabel: String, nextLabel: String, onPrevious: () -> Unit, onNext: () -> Unit) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The arrow icons get a null content description; the label is passed to IconBox
        // separately.
        IconBox({ Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, null) }, prevLabel, onClick = onPrevious)
        // weight(1f) with centered text keeps the title centered between the two arrows.
        Txt(title, 13, color = BkColor.Muted, modifier = Modifier.weight(1f), align = TextAlign.Center)
        IconBox({ Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null) }, nextLabel, onClick = onNext)
    }
}

/** A back arrow when [back] is set, the [title], then [content]. */
@Composable
private fun SubPage(title: String, back: (() -> Unit)?, content: @Composable () -> Unit) {
    Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            back?.let { BackArrow(it) }
            Txt(title, 22, FontWeight.Bold)
        }
        content()
    }
}

/** An arrow button that reads as [label]. */
@Composable
private fun IconBox(icon: @Composable () -> Unit, label: String, onClick: () -> Unit) {
    IconButton(onClick = onClick, modifier = Modifier.semantics { contentDescription = label }) { icon() }
}
