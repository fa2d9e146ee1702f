/*
 * Draws one card for an offer the user made in a gara, showing its status, origin, an optional
 * summary and vehicle count, the net amount and the max-net limit. The status is mapped once to a
 * color and an icon, and that color tints both the status tag and the net amount so they always
 * match. Texts come from GareLogic, whose nullable results decide which optional rows appear.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material.icons.filled.HowToReg
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import it.selvitro.core.design.BkColor
import it.selvitro.core.design.v2.NccColor
import it.selvitro.core.design.v2.NccCard
import it.selvitro.rental.data.GaraOfferStatus
import it.selvitro.rental.data.GareLogic
import it.selvitro.rental.data.GroupRental
import it.selvitro.rental.data.Money
import it.selvitro.rental.data.MyGaraOffer
import it.selvitro.rental.data.t

// ── Lista delle offerte mie (stato + esito) ─────────────
@Composable
internal fun MyGaraRow(offer: MyGaraOffer) {
    val g = GareLogic
    // Color shared by the status tag and the net amount: Won gets okInk, Lost and Withdrawn both
    // get muted, and every other status falls to azure2.
    val statusColor =
        when (offer.status) {
            GaraOfferStatus.Won -> NccColor.okInk
            GaraOfferStatus.Lost, GaraOfferStatus.Withdrawn -> BkColor.muted
            else -> BkColor.azure2
        }
    // This when has no else branch, so every status needs its own icon here for the code to
    // compile.
    val statusIcon =
        when (offer.status) {
            GaraOfferStatus.Won -> Icons.Filled.Verified
            GaraOfferStatus.Lost -> Icons.Filled.Cancel
            GaraOfferStatus.Withdrawn -> Icons.AutoMirrored.Filled.Undo
            GaraOfferStatus.Pending -> Icons.Filled.HourglassTop
            GaraOfferStatus.SentToGuest -> Icons.Filled.HowToReg
        }
    // Putting the offerId in the tag keeps each card distinct when several offers are listed.
    NccCard(Modifier.testTag("gara-mine-${offer.offerId}")) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
            Tag(g.statusTitle(offer), statusIcon, statusColor)
            Txt(g.originTitle(offer.origin, offer.partnerName), 13, color = BkColor.muted)
            // Summary and vehicle count, shown only when at least one is present
            listOfNotNull(offer.summary, GroupRental.vehiclesLabel(offer.quantity))
                .takeIf { it.isNotEmpty() }
                ?.let { parts -> Txt(parts.joinToString(" · "), 16, FontWeight.SemiBold) }
            // The net row appears only when a net is set, and a Won offer shows it in okInk.
            offer.net?.let { net ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Txt(t("Il tuo netto"), 15, color = BkColor.muted, modifier = Modifier.weight(1f))
                    Txt(
                        Money.euro(net),
                        18,
                        FontWeight.Bold,
                        statusColor,
                    )
                }
            }
            // This row is shown only when maxNetLine gives text for maxNet, and the lock icon is
            // decorative, so it has no content description.
            g.maxNetLine(offer.maxNet)?.let { line ->
                Row(
                    Modifier.testTag("gara-mine-maxnet"),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.Lock, contentDescription = null, modifier = Modifier.size(14.dp), tint = BkColor.muted)
                    Txt(line, 14, color = BkColor.muted)
                }
            }
            // The loss text comes last, and only when lossText returns one for this offer.
            g.lossText(offer)?.let { loss -> Txt(loss, 14, color = BkColor.muted) }
        }
    }
}
