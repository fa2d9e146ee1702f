/*
 * Hosts a small stack-based navigation for external rentals, accounting and counterparts, plus a
 * settings-style section whose rows hand a starting route to the caller. ExternalFlow keeps the
 * route stack and a version counter in Compose state and always renders the top route. Screens get
 * push and pop callbacks. Saves and changes bump the version, which is passed to the list and
 * accounting screens.
 */
package it.selvitro.rental.ui

import androidx.activity.compose.BackHandler
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Euro
import androidx.compose.material.icons.filled.EventNote
import androidx.compose.material.icons.filled.Groups
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.v2.NccGroup
import it.selvitro.core.design.v2.NccLeading
import it.selvitro.core.design.v2.NccListRow
import it.selvitro.core.design.v2.NccSectionTitle
import it.selvitro.rental.data.t

/**
 * The start route is the bottom of the stack, and onExit runs only when back is pressed on it.
 */
@Composable
fun ExternalFlow(start: ExtRoute, onExit: () -> Unit) {
    // remember has no key, so a different start on recomposition leaves the existing stack in
    // place.
    var routes by remember { mutableStateOf(listOf(start)) }
    // Bumped after a change so the screens reload their data.
    var version by remember { mutableStateOf(0) }
    // The stack is never empty because pop calls onExit instead of dropping the last route.
    val current = routes.last()
    val push = { r: ExtRoute -> routes = routes + r }
    // For example, [Rentals, Detail(5)] becomes [Rentals], while [Rentals] calls onExit.
    val pop: () -> Unit = { if (routes.size <= 1) onExit() else routes = routes.dropLast(1) }
    // System back goes through the same pop as the screens' back buttons.
    BackHandler(onBack = pop)

    // On save, [Rentals, Edit(null)] becomes [Rentals, Detail(saved.id)], while [Rentals,
    // Detail(7), Edit(7)] becomes [Rentals, Detail(7)].
    when (current) {
        ExtRoute.Rentals -> ExtRentalsScreen(
            version = version,
            onBack = pop,
            onDetail = { push(ExtRoute.Detail(it)) },
            onAdd = { push(ExtRoute.Edit(null)) },
        )
        is ExtRoute.Detail -> ExtRentalDetailScreen(
            id = current.id,
            version = version,
            onBack = pop,
            onEdit = { push(ExtRoute.Edit(current.id)) },
            onChanged = { version++ },
        )
        is ExtRoute.Edit -> ExtRentalEditScreen(
            id = current.id,
            onBack = pop,
            onSaved = { saved ->
                version++
                // A new rental opens straight in its detail; an edit returns to it.
                val without = routes.dropLast(1)
                routes = if (current.id == null) without + ExtRoute.Detail(saved.id) else without
            },
        )
        // A Detail opened from a month is pushed on the same stack, so back returns to that month.
        ExtRoute.Accounting -> AccountingScreen(
            version = version,
            onBack = pop,
            openMonth = { push(ExtRoute.AccountingMonth(it)) },
        )
        is ExtRoute.AccountingMonth -> AccountingMonthScreen(
            month = current.month,
            version = version,
            onBack = pop,
            open = { push(ExtRoute.Detail(it)) },
        )
        // Counterparts gets no version, so saves elsewhere don't signal it to reload.
        ExtRoute.Counterparts -> CounterpartsScreen(onBack = pop)
    }
}

/** Section whose rows open the external flows through [open]. */
@Composable
fun ExternalSection(
    open: (ExtRoute) -> Unit,
) {
    NccSectionTitle(t("Fuori SelviTro"))
    // Each row passes a fixed route to open and doesn't navigate itself.
    NccGroup {
        NccListRow(
            leading = NccLeading.BareIcon(Icons.Filled.EventNote, tint = BkColor.Azure),
            title = t("Noleggi esterni"),
            subtitle = t("Hotel, agenzie e clienti al banco"),
            showChevron = true,
            onClick = { open(ExtRoute.Rentals) },
        )
        NccListRow(
            leading = NccLeading.BareIcon(Icons.Filled.Euro, tint = BkColor.Azure),
            title = t("Contabilità"),
            subtitle = t("Incassi, fornitori e colleghi del mese"),
            showChevron = true,
            onClick = { open(ExtRoute.Accounting) },
        )
        NccListRow(
            leading = NccLeading.BareIcon(Icons.Filled.Groups, tint = BkColor.Azure),
            title = t("Fornitori e colleghi"),
            subtitle = null,
            showChevron = true,
            onClick = { open(ExtRoute.Counterparts) },
        )
    }
}
