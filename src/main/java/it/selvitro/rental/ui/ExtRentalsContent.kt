/*
 * Loads one month of external rentals into shared Compose state and draws them with month arrows,
 * loading and error views, cards and a new-rental button. extRentalsScreenLoad fills ui or error
 * from client.extRentals, and ExtRentalsContent reads those same states. The retry runs the load
 * again in the caller's scope, while the month arrows only rewrite month, so nothing here
 * refetches on a month change.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.EventNote
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.v2.NccButton
import it.selvitro.core.design.v2.NccButtonStyle
import it.selvitro.core.design.v2.NccEmptyState
import it.selvitro.core.design.v2.NccNotice
import it.selvitro.core.design.v2.NccNoticeTone
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.ExtLogic
import it.selvitro.rental.data.ExtRental
import it.selvitro.rental.data.ExtRentalsResponse
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.t
import it.selvitro.rental.data.userMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

suspend fun extRentalsScreenLoad(
    client: ApiClient,
    month: MutableState<String>,
    ui: MutableState<ExtRentalsResponse?>,
    error: MutableState<String?>,
) {
    // The month is read once, when the call starts; if another month is shown by the time the
    // call returns, that month's own load fills the screen and this result is dropped.
    val requested = month.value
    val result = attempt {
        client.extRentals(requested)
    }
    if (month.value != requested) return
    result.onSuccess { loaded ->
        ui.value = loaded
        // A success clears any earlier error.
        error.value = null
    }
    result.onFailure {
        // A failure leaves ui unchanged, so a screen that already holds a list keeps showing it;
        // the error view appears only while ui is still null.
        error.value = it.userMessage()
    }
}

@Composable
internal fun LazyItemScope.ExtRentalsContent(
    scope: CoroutineScope,
    client: ApiClient,
    onNew: () -> Unit,
    month: MutableState<String>,
    ui: MutableState<ExtRentalsResponse?>,
    error: MutableState<String?>,
    onOpen: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // These lambdas are remembered without keys but read month.value when clicked, so each
        // click shifts from the current month by one step.
        val previous = remember { { month.value = ExtLogic.shiftMonth(month.value, -1) } }
        val next = remember { { month.value = ExtLogic.shiftMonth(month.value, 1) } }
        MonthSwitcher(
            ExtLogic.monthTitle(month.value),
            t("Mese precedente"),
            t("Mese successivo"),
            previous,
            next,
        )
        val response = ui.value
        // The error view needs both no response and a message; if neither is set, the spinner
        // shows.
        if (response == null && error.value != null) {
            val retry = remember(scope, client) { { launchExtRentalsLoad(scope, client, month, ui, error) } }
            LoadError(error.value ?: "", retry)
        } else if (response == null) {
            Loading()
        } else {
            // A not-ready response still renders its list below the notice.
            if (!response.ready) {
                NccNotice(NccNoticeTone.Amber, t("La contabilit\u00e0 esterna sar\u00e0 attiva a breve."))
            }
            if (response.services.isEmpty()) {
                NccEmptyState(
                    Icons.Filled.EventNote,
                    t("Nessun noleggio esterno in questo mese"),
                    t("Segna qui i noleggi presi fuori SelviTro: i mezzi escono dalla disponibilit\u00e0 di sito e app."),
                )
            }
            for (rental in response.services) {
                // Keyed on onOpen and rental, so a changed callback or item gets a new click
                // lambda.
                val open = remember(onOpen, rental) { { openExtRental(onOpen, rental) } }
                ExtRentalCard(rental, open)
            }
        }
        // New rentals stay disabled only while a loaded response reports external accounting as not ready.
        NccButton(
            t("Nuovo noleggio esterno"),
            NccButtonStyle.Navy,
            Icons.Filled.Add,
            enabled = ui.value?.ready != false,
            modifier = Modifier.testTag("ext-new"),
            onClick = onNew,
        )
    }
}

private fun launchExtRentalsLoad(scope: CoroutineScope, client: ApiClient, month: MutableState<String>, ui: MutableState<ExtRentalsResponse?>, error: MutableState<String?>) {
    // The load runs in the given scope and stops if that scope is cancelled.
    scope.launch {
        extRentalsScreenLoad(client, month, ui, error)
    }
}

private fun openExtRental(onOpen: (String) -> Unit, rental: ExtRental) {
    // Only the rental's id is passed on.
    onOpen(rental.id)
}

/**
 * Stateless bar that only forwards taps to onPrev and onNext; the caller owns the month and works
 * out the label.
 */
@Composable
private fun MonthSwitcher(
    label: String,
    prev: String,
    next: String,
    onPrev: () -> Unit,
    onNext: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The prev and next strings are used only as icon contentDescription values. The ext-prev
        // and ext-next tags let UI tests find the buttons.
        IconButton(onClick = onPrev, modifier = Modifier.testTag("ext-prev")) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = prev, tint = BkColor.Azure2)
        }
        // weight(1f) makes the label take all the space the two icon buttons leave, so the arrows
        // stay at the edges.
        Txt(label, size = 17, weight = FontWeight.Bold, modifier = Modifier.weight(1f), align = TextAlign.Center)
        IconButton(onClick = onNext, modifier = Modifier.testTag("ext-next")) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = next, tint = BkColor.Azure2)
        }
    }
}
