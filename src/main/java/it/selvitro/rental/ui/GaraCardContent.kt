/*
 * Renders the body of one gara card inside a column: a header with the origin tag and an optional
 * countdown, a block of request details, and then either a no-vehicles note or the net amount,
 * candidate count and respond button. Every label and every show-or-hide decision comes from
 * GareLogic, given the card and the instant passed in, so the composable keeps no state of its
 * own. The two callbacks are only handed to the buttons at the bottom.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Apartment
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.v2.NccButton
import it.selvitro.core.design.v2.NccButtonStyle
import it.selvitro.rental.data.GaraCard
import it.selvitro.rental.data.GareLogic
import it.selvitro.rental.data.Money
import it.selvitro.rental.data.t
import it.selvitro.rental.data.tf
import java.time.Instant

/**
 * color tints the origin tag, the countdown badge and the net box, and instant is the reference
 * time for both the countdown and the exclusivity line.
 */
@Composable
internal fun ColumnScope.GaraCardContent(
    card: GaraCard,
    color: Color,
    instant: Instant,
    onRespond: () -> Unit,
    onDecline: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A customer origin gets the person icon; any other origin gets the building icon.
            Tag(GareLogic.tagTitle(card.origin), if (GareLogic.isCustomer(card.origin)) Icons.Filled.Person else Icons.Filled.Apartment, color)
            // The weighted spacer takes the free width, pushing the countdown badge to the right
            // edge.
            Spacer(Modifier.weight(1f))
            // When countdown returns null the whole badge is left out, not shown empty.
            GareLogic.countdown(card, instant)?.let { left ->
                Row(
                    Modifier.background(color.copy(alpha = 0.08f), RoundedCornerShape(7.dp)).padding(horizontal = 8.dp, vertical = 4.dp)
                        .testTag("gara-countdown"),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.Schedule, null, Modifier.size(14.dp), color)
                    Txt(tf("Scade tra %@", left), 13, FontWeight.SemiBold, color)
                }
            }
        }

        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                val kind = GareLogic.vehicleKind(card)
                // Senza categoria (o senza icona per la categoria) si mostra la chiave.
                Icon(kind?.let { kindIcon(it) } ?: Icons.Filled.Key, null, Modifier.size(22.dp), BkColor.Azure)
                Txt(GareLogic.title(card), 21, FontWeight.Bold, modifier = Modifier.testTag("gara-title"))
            }
            // The group price note appears only for group cards.
            if (GareLogic.isGroup(card)) GroupPriceNote()
            Txt(GareLogic.periodLine(card), 15, color = BkColor.Muted)
            // Days and delivery share one row, joined by a middle dot: labels "A" and "B" read "A
            // · B".
            Txt(listOf(GareLogic.daysLabel(card), GareLogic.deliveryLine(card)).joinToString(" · "), 15, color = BkColor.Muted)

            val who = GareLogic.whoLine(card)
            // An empty who line is skipped, so no blank row is drawn.
            if (who.isNotEmpty()) Txt(who, 15, color = BkColor.Muted)
            // A null exclusivity line hides it.
            GareLogic.exclusiveLine(card, instant)?.let { Txt(it, 14, FontWeight.SemiBold, color = BkColor.Azure2) }

            // Pax is shown only when it is positive and the card is not a group. 1 uses the
            // singular text, and 4 gives "4 persone". Null or 0 hides the row.
            card.pax?.takeIf { it > 0 && !GareLogic.isGroup(card) }?.let { pax ->
                Txt(if (pax == 1) t("1 persona") else tf("%d persone", pax), 15, color = BkColor.Muted)
            }
            // An empty note is treated like a missing one, and a present note is wrapped in
            // guillemets.
            card.note?.takeIf { it.isNotEmpty() }?.let {
                Txt("«$it»", 14, italic = true)
            }
        }

        // With no candidates there is no net box and no respond button, only this note.
        if (card.candidates.isEmpty()) {
            NoteRow(Icons.Filled.Info, t("Non hai mezzi liberi adatti in quelle date."))
        } else {
            NetBox(GareLogic.cardNet(card), color, GareLogic.netLabel(card))
            // The max-net badge appears only when maxNetLine returns text.
            GareLogic.maxNetLine(card.maxNet)?.let { MaxNetBadge(it) }
            // Exactly one candidate uses the singular text, and any other count fills %d.
            Txt(
                if (card.candidates.size == 1) t("1 tuo mezzo libero e adatto")
                else tf("%d tuoi mezzi liberi e adatti", card.candidates.size),
                13, color = BkColor.Muted,
            )
            NccButton(t("Rispondi"), NccButtonStyle.Navy, Icons.AutoMirrored.Filled.Send, modifier = Modifier.testTag("gara-respond"), onClick = onRespond)
        }
        // “Non disponibile” è sempre disponibile (anche senza mezzi).
        NccButton(t("Non disponibile"), NccButtonStyle.DestructiveOutline, Icons.Filled.Close, modifier = Modifier.testTag("gara-decline"), onClick = onDecline)
    }
}

/** The net the card offers, under its label; a dash when no vehicle has a list price. */
@Composable
private fun NetBox(net: Double?, color: Color, label: String) {
    Row(
        Modifier.fillMaxWidth().background(color.copy(alpha = 0.08f), RoundedCornerShape(10.dp)).padding(12.dp)
            .testTag("gara-net"),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Txt(label, 15, color = BkColor.Muted, modifier = Modifier.weight(1f))
        Txt(net?.let { Money.euro(it) } ?: "—", 20, FontWeight.Bold, color)
    }
}
