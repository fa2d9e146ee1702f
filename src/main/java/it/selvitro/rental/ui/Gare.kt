/*
 * Renders the gare area as a row of tab chips above the list for the selected tab. The selected
 * tab and every action are passed in and reported back through callbacks, so the caller owns all
 * state and must recompose with the new tab after onTab. Open cards come from GareLogic.toAnswer
 * for the given instant, while sent proposals come straight from board.mine.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Apartment
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.v2.NccEmptyState
import it.selvitro.rental.data.GaraCard
import it.selvitro.rental.data.GareBoard
import it.selvitro.rental.data.GareLogic
import it.selvitro.rental.data.GareTab
import it.selvitro.rental.data.MyGaraOffer
import it.selvitro.rental.data.t
import java.time.Instant

@Composable
fun GareSection(
    board: GareBoard,
    now: Instant,
    highlighted: String?,
    tab: GareTab,
    onTab: (GareTab) -> Unit,
    onRespond: (GaraCard) -> Unit,
    onDecline: (GaraCard) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Each chip's test tag is built from the lowercased entry name, so a tab named Open
            // gets gare-tab-open.
            GareTab.entries.forEach { ChoiceChip(it.title, tab == it, Modifier.weight(1f), testTag = "gare-tab-${it.name.lowercase()}") { onTab(it) } }
        }
        when (tab) {
            GareTab.Open -> {
                // La gara evidenziata (highlighted) appare per prima.
                val list = GareLogic.toAnswer(board, now)
                    .sortedByDescending { it.jobId == highlighted }
                // The empty state is added above the list rather than replacing it; the forEach
                // below simply draws nothing when the list is empty.
                if (list.isEmpty()) NccEmptyState(Icons.Filled.Apartment, t("Nessuna gara aperta"),
                    t("Quando una struttura o un cliente della tua zona cerca un mezzo, la richiesta arriva qui con una notifica."))
                list.forEach { GaraCardView(it, now, it.jobId == highlighted, { onRespond(it) }, { onDecline(it) }) }
            }
            GareTab.Mine -> {
                // Sent proposals are shown as stored in the board, without going through
                // GareLogic, the current instant or the highlight ordering.
                if (board.mine.isEmpty()) NccEmptyState(Icons.Filled.Inbox, t("Nessuna proposta inviata"), t("Qui vedi l'esito delle tue proposte."))
                board.mine.forEach { MyGaraRow(it) }
            }
        }
    }
}
