/*
 * Renders one external rental as a clickable summary card, with its text coming from ExtLogic and
 * Money. The left column takes the free width for descriptive lines, and the right column holds
 * the price and at most one status pill.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.v2.NccCard
import it.selvitro.core.design.v2.NccPill
import it.selvitro.core.design.v2.NccRadius
import it.selvitro.rental.data.ExtLogic
import it.selvitro.rental.data.ExtRental
import it.selvitro.rental.data.Money
import it.selvitro.rental.data.t

// Card for a single external rental: its title, dates, channel and guest, the
// price, and a status pill for shortfall or payment.
@Composable
internal fun ExtRentalCard(rental: ExtRental, onClick: () -> Unit) {
    // Clipping comes before clickable so the press ripple stays inside the rounded corners, and
    // the id-based test tag lets UI tests find one card.
    NccCard(
        modifier =
            Modifier
                .clip(RoundedCornerShape(NccRadius.card))
                .clickable(onClick = onClick)
                .testTag("ext-rental-${rental.id}"),
        padding = 14.dp,
    ) {
        Row(
            Modifier,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // weight(1f) gives this column all the leftover width, so the price column keeps its
            // natural size and long titles wrap.
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Txt(ExtLogic.title(rental), size = 16, weight = FontWeight.Bold, maxLines = 2)
                Txt(ExtLogic.interval(rental), size = 13, color = BkColor.muted)
                // listOfNotNull drops a null channel or guest, so no separator dangles: with only
                // guest "Rossi" the line reads "Rossi", and with both null it is empty.
                Txt(
                    listOfNotNull(ExtLogic.channelLabel(rental), rental.guestName).joinToString(" · "),
                    size = 13,
                    color = BkColor.muted,
                    maxLines = 1,
                )
            }
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.End) {
                Txt(Money.euro(rental.price), size = 16, weight = FontWeight.Bold)
                // A null shortfall counts as 0. Shortfall is checked first, so with shortfall 50
                // and incassato true only the danger pill shows, and with neither, no pill
                // appears.
                when {
                    (rental.shortfall ?: 0) > 0 -> NccPill(t("Mezzi non sufficienti"), BkChipTone.Danger)
                    rental.ledger.incassato -> NccPill(t("Incassato"), BkChipTone.Ok)
                }
            }
        }
    }
}
