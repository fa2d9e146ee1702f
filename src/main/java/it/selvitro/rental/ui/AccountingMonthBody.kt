/*
 * Shows one month of rental accounting: a partner filter, the month's totals, one card per rental,
 * and open balances for each supplier and each colleague. AccountingMonthScreen keeps three
 * remembered states: the loaded accounting, the error text and the selected filter. A
 * LaunchedEffect keyed on the filter calls loadAccounting, which writes into those states, and the
 * lazy list recomposes from them through AccountingMonthBody. Tapping an external rental card goes
 * through openRentalFromAccounting to the onRental callback, and countLine formats the rental count.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.v2.NccCard
import it.selvitro.core.design.v2.NccGroup
import it.selvitro.core.design.v2.NccPill
import it.selvitro.core.design.v2.NccRadius
import it.selvitro.core.design.v2.NccSectionTitle
import it.selvitro.rental.data.AccountingRow
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.Dates
import it.selvitro.rental.data.Money
import it.selvitro.rental.data.RentalAccounting
import it.selvitro.rental.data.t
import it.selvitro.rental.data.tf
import it.selvitro.rental.data.userMessage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun AccountingMonthScreen(client: ApiClient, yearMonth: String, onBack: () -> Unit, onRental: (RentalRef) -> Unit, onOperator: (Long) -> Unit, onSupplier: (String) -> Unit) {
    // Used only by the retry button; the automatic load runs in the LaunchedEffect at the end of
    // the screen.
    val scope = rememberCoroutineScope()
    // Stays null until the first load succeeds; after a filter change the old month stays on
    // screen until the new response replaces it, since loadAccounting never clears it.
    val accounting = remember { mutableStateOf<RentalAccounting?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    // Filter key sent to the server: one of the fixed keys all, selvitro or direct, or a supplier
    // counterpart id. Changing it restarts the LaunchedEffect.
    val partnerFilter = remember { mutableStateOf("all") }
    val content: @Composable () -> Unit = {
        LazyColumn(Modifier.padding(Spacing.screen), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            item {
                AccountingMonthBody(accounting.value, partnerFilter.value, error.value, { partnerFilter.value = it }, { scope.launch { loadAccounting(client, yearMonth, partnerFilter.value, accounting, error) } }) { openRentalFromAccounting(it, onRental) }
            }
        }
    }

    // The action card shows the month of yearMonth, from its first day.
    BackTopBar(t("Contabilità"), onBack = onBack, actions = { NccCard { Txt(Dates.monthYear("$yearMonth-01"), 13, FontWeight.SemiBold) } }) { content() }

    // Keyed on the filter, so it runs on first composition and again on each change, cancelling
    // any load still running.
    LaunchedEffect(partnerFilter.value) { loadAccounting(client, yearMonth, partnerFilter.value, accounting, error) }
}

/**
 * Adds the external count in brackets: count 5 with extCount 2 gives 5 (2), and with extCount 0
 * gives 5. A count of zero or below gives 0 whatever extCount is.
 */
private fun countShort(count: Int, extCount: Int): String {
    if (count <= 0) return "0"
    val suffix = if (extCount > 0) " (${extCount})" else ""
    return "${count}${suffix}"
}

private suspend fun CoroutineScope.loadAccounting(client: ApiClient, yearMonth: String, partnerId: String, accounting: MutableState<RentalAccounting?>, error: MutableState<String?>) {
    try {
        // Cleared first so the retry view turns into the loading view while the request runs, as
        // long as no month is loaded.
        error.value = null
        accounting.value = client.accountingMonth(yearMonth, partnerId)
    } catch (exception: Throwable) {
        // Cancellation comes when the filter changes or the screen leaves composition; rethrowing
        // it keeps it from being shown as an error.
        if (exception is CancellationException) throw exception
        error.value = displayError(exception)
    }
}

private fun openRentalFromAccounting(row: AccountingRow, onRental: (RentalRef) -> Unit) {
    // The source is checked again here, and a row with a blank link does nothing when tapped.
    if (row.source == "external" && row.link.isNotBlank()) {
        // Builds the reference from the row id and carries the row link as publicLink.
        onRental(RentalRef(0, row.id).copy(publicLink = row.link))
    }
}

/** A rental of the accounting as the caller opens it. */
data class RentalRef(val id: Long, val code: String, val publicLink: String? = null)

/** Padding of the page. */
private object Spacing {
    val screen = 16.dp
}

/** The back arrow, [title] and [actions] over [content]. */
@Composable
private fun BackTopBar(title: String, onBack: () -> Unit, actions: @Composable () -> Unit, content: @Composable () -> Unit) {
    Column {
        Row(Modifier.fillMaxWidth().padding(end = 16.dp), verticalAlignment = Alignment.CenterVertically) {
            BackArrow(onBack)
            Txt(title, 22, FontWeight.Bold, modifier = Modifier.weight(1f))
            actions()
        }
        content()
    }
}

/** The title of the month of [day]. */
private fun Dates.monthYear(day: String): String = month(day)

/** The text shown for a failed load. */
private fun displayError(e: Throwable): String = e.userMessage()

/**
 * One month: the supplier filter, the totals, a card per rental and the open balances of suppliers
 * and colleagues. Filter picks go to [onFilter]; an external rental's card opens it through [onOpen].
 */
@Composable
internal fun AccountingMonthBody(
    accounting: RentalAccounting?,
    filter: String,
    error: String?,
    onFilter: (String) -> Unit,
    onReload: () -> Unit,
    onOpen: (AccountingRow) -> Unit,
) {
    val month = accounting?.month
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Supplier chips come from the loaded response, so before the first load only
        // the three fixed options appear; each pair is id to label, like the fixed
        // options.
        val partners = (accounting?.counterparts.orEmpty().filter { it.isSupplier }).map { it.id to it.name }
        val options = listOf("all" to t("Tutti"), "selvitro" to t("SelviTro"), "direct" to t("Diretti")) + partners
        NccCard(padding = 12.dp) {
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Txt(t("Collega"), 13, FontWeight.SemiBold)
                options.forEach { (value, label) -> ChoiceChip(label, filter == value) { onFilter(value) } }
            }
        }
        // The error shows only while no month is loaded; if a reload fails after a
        // month was shown, that month stays and the message is not displayed. Retry
        // reuses the current filter.
        if (month == null && error != null) {
            LoadError(error, onReload)
        } else if (month == null) {
            Loading()
        } else {
            NccGroup {
                InfoLine(t("Noleggi"), countLine(month.count, month.extCount))
                InfoLine(t("Prezzo dei noleggi"), Money.euro(month.price))
                InfoLine(t("Incassato"), Money.euro(month.collected))
                InfoLine(t("Avere"), Money.euro(month.avere))
                InfoLine(t("Dare"), Money.euro(month.dare))
                InfoLine(t("Costo dei colleghi"), Money.euro(month.externalOperatorCost))
                InfoLine(t("Margine"), Money.euro(month.margin))
            }
            if (month.services.isNotEmpty()) {
                NccSectionTitle(t("Noleggi"))
                for (service in month.services) {
                    NccCard(
                        Modifier
                            .then(if (service.source == "external") Modifier.clip(RoundedCornerShape(NccRadius.card)).clickable { onOpen(service) } else Modifier)
                            .testTag("acc-row-${service.id}"),
                        padding = 12.dp,
                    ) {
                        Row {
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                                Txt(service.title, 15, FontWeight.SemiBold, maxLines = 2)
                                // Builds a subtitle such as date · time · counterpart,
                                // and listOfNotNull drops any null part. Only the
                                // literal Diretto goes through t; other counterpart
                                // names show as received.
                                Txt(listOfNotNull(service.date?.let { Dates.short(it) }, service.time, if (service.counterpart == "Diretto") t("Diretto") else service.counterpart).joinToString(" · "), 13, color = BkColor.muted)
                            }
                            Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                Txt(Money.euro(service.price), 15, FontWeight.Bold)
                                if (service.collectedFlag) NccPill(t("Incassato"), BkChipTone.Ok) else NccPill(t("Da incassare"), BkChipTone.Amber)
                            }
                        }
                    }
                }
            }
            if (month.bySupplier.isNotEmpty()) {
                NccSectionTitle(t("Fornitori"))
                NccGroup {
                    for (supplier in month.bySupplier) {
                        // The open counter picks the text; with open at 0 no amount is
                        // shown, even if openAmount is not zero.
                        InfoLine(supplier.name.orEmpty(), if (supplier.open == 0) t("Tutto saldato") else tf("Da saldare %@", Money.euro(supplier.openAmount)))
                    }
                }
            }
            if (month.byExternalOperator.isNotEmpty()) {
                NccSectionTitle(t("Colleghi"))
                NccGroup {
                    for (operator in month.byExternalOperator) {
                        // Same rule as for suppliers, with openDue as the amount.
                        InfoLine(operator.name.orEmpty(), if (operator.open == 0) t("Tutto pagato") else tf("Da pagare %@", Money.euro(operator.openDue)))
                    }
                }
            }
        }
    }
}
