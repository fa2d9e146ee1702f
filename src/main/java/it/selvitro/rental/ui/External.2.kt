/*
 * Renders a screen of rentals made outside SelviTro for one month, with a month switcher, a
 * monthly summary card and a list of rows. ExtRentalsScreen keeps three pieces of Compose state:
 * the selected month, the last fetched response and the last error message. Any change of month or
 * version restarts a fetch through load, which writes either data or error. Pull-to-refresh and
 * the retry button also call load. The screen body then chooses one of three views from that
 * state: error card, spinner or content.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.v2.NccPage
import it.selvitro.rental.RentalAppGraph
import it.selvitro.rental.data.ExtLogic
import it.selvitro.rental.data.ExtRentalsResponse
import it.selvitro.rental.data.t
import kotlinx.coroutines.launch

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

/**
 * version is an extra LaunchedEffect key, so a caller can force a reload of the same month by
 * changing it. open receives a rental id, and create is passed straight to the new-rental button.
 */
@Composable
private fun ExtRentalsScreen(
    version: Int,
    onBack: () -> Unit,
    open: (String) -> Unit,
    create: () -> Unit,
) {
    val client = RentalAppGraph.api
    val scope = rememberCoroutineScope()
    // Starts at ExtLogic.currentMonth() and changes only through ExtLogic.shiftMonth in the
    // switcher callbacks, so its format is whatever ExtLogic produces.
    val month = remember { mutableStateOf(ExtLogic.currentMonth()) }
    // Null means nothing has loaded yet. It is never reset to null, so after the first success the
    // previous response stays on screen while another month loads.
    val data = remember { mutableStateOf<ExtRentalsResponse?>(null) }
    val error = remember { mutableStateOf<String?>(null) }

    // Fetches the selected month; a failure is kept in error for the retry card.
    suspend fun load() {
        try {
            // error is cleared only after a fetch succeeds, so a failed call leaves the earlier
            // data in place.
            data.value = client.externalRentals(month.value); error.value = null
        } catch (e: Throwable) { error.value = e.message ?: t("Errore") }
    }

    // Keyed on month and version, so each change cancels any fetch still running and starts a new
    // one for the current month.
    LaunchedEffect(month.value, version) {
        load()
    }

    // The refresh lambda calls the same load, so pull-to-refresh follows the same success and
    // error rules.
    NccPage(
        onRefresh = { load() },
        header = { PushHeader(t("Noleggi esterni"), t("Fuori SelviTro"), onBack = onBack) },
    ) {
        item {
            Column(Modifier.padding(horizontal = 16.dp).testTag("ext-screen"),
                verticalArrangement = Arrangement.spacedBy(16.dp)) {

                MonthSwitcher(
                    label = ExtLogic.monthLabel(month.value),
                    onPrev = { month.value = ExtLogic.shiftMonth(month.value, -1) },
                    onNext = { month.value = ExtLogic.shiftMonth(month.value, +1) },
                    prev = t("Mese precedente"), next = t("Mese successivo"),
                )

                val d = data.value
                // Branch order matters: an error hides the content even when older data exists,
                // and the spinner appears only before the first success.
                when {
                    error.value != null -> Column(
                        Modifier.fillMaxWidth().padding(14.dp)
                            .clip(RoundedCornerShape(16.dp)).background(Destructive.copy(alpha = 0.07f)),
                        verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        Txt(error.value ?: "", color = Destructive)
                        // Retry runs in the composition's remembered scope because an onClick
                        // lambda cannot call a suspend function directly.
                        Btn(t("Riprova"), onClick = { scope.launch { load() } },
                            modifier = Modifier.testTag("ext-retry"))
                    }
                    d == null -> Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(16.dp)) {
                        CircularProgressIndicator()
                        Txt(t("Caricamento…"), color = Texto2, align = TextAlign.Center)
                    }
                    else -> {
                        Card {
                            Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                                SectionHeader(t("Riepilogo del mese"))
                                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                    Column(Modifier.weight(1f)) {
                                        Txt(t("Da liquidare alle controparti"), size = 11, weight = FontWeight.Bold,
                                            color = Texto2)
                                        // The sign sets both colour and caption. For example,
                                        // -1500 gives Flame100 with the "Devi versare" text, while
                                        // 0 counts as non-negative and gives Azure2.
                                        Txt(ExtLogic.fmtEur(d.settlementCents),
                                            size = 26, weight = FontWeight.Bold,
                                            color = if (d.settlementCents >= 0) BkColor.Azure2 else BkColor.Flame100,
                                            modifier = Modifier.padding(top = 4.dp))
                                        Txt(if (d.settlementCents >= 0) t("Devi ricevere") else t("Devi versare"),
                                            size = 13, color = Texto2, modifier = Modifier.padding(top = 4.dp))
                                    }
                                    Spacer(Modifier.width(16.dp))
                                    Column(horizontalAlignment = Alignment.End) {
                                        KVLine(t("Incassi"), ExtLogic.fmtEur(d.incomeCents))
                                        KVLine(t("Costi"), ExtLogic.fmtEur(d.costCents))
                                        Box(Modifier.size(width = 140.dp, height = 1.dp)
                                            .background(BkColor.LineNew).padding(top = 4.dp))
                                        // The net figure uses the same sign rule as settlement and
                                        // is passed bold, so it stands out below the divider box.
                                        KVLine(t("Netto"), ExtLogic.fmtEur(d.netCents),
                                            if (d.netCents >= 0) BkColor.Azure2 else BkColor.Flame100,
                                            bold = true)
                                    }
                                }
                            }
                        }
                        Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
                            // The badge reads totalRentalsCount from the response instead of
                            // rentals.size, so the two can differ if the server returns a partial
                            // list.
                            SectionHeader(t("Lista noleggi"), trailing = { 
                                Badge(ExtLogic.rentalsCountLabel(d.totalRentalsCount)) 
                            })
                            // An empty list shows a tagged placeholder card in place of rows. The
                            // summary card above still renders.
                            if (d.rentals.isEmpty()) {
                                Card { Txt(t("Nessun noleggio esterno in questo mese."),
                                    color = Texto2, modifier = Modifier.testTag("ext-empty")) }
                            } else {
                                // Each row gets labels built by ExtLogic and statusLabel, and a
                                // tap sends only the rental id to open.
                                d.rentals.forEach { r ->
                                    ExtRentalRow(
                                        r = r, rentedLabel = ExtLogic.rentedOnLabel(r.rentedOnDate),
                                        statusLabel = statusLabel(r.status),
                                        onClick = { open(r.id) },
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // This second item sits outside the when branches, so the new-rental button shows
            // whether the screen is loading, showing an error or showing data.
            Column(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 8.dp)) {
                Btn(t("Nuovo noleggio esterno"), style = BtnTyleExt.SecondaryAccent, 
                    leading = Icons.Filled.Add, onClick = create,
                    modifier = Modifier.fillMaxWidth().testTag("ext-new"))
            }
        }
    }
}
