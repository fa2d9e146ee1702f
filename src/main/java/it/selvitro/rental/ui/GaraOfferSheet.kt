/*
 * Renders radio-style option rows for choosing a candidate in a gara card, and updates
 * caller-owned MutableState holders when a candidate or a group is picked. OptionBox draws the
 * clickable rounded frame, and CandidateRow fills it with a photo, the name, the list-price text
 * and a checked or unchecked icon. Both selection handlers compare the list price against the
 * card's maxNet through GareLogic. They then either call proposeMaxNet or set the propose flag
 * directly. These functions hold no state; they only read and write what the caller passes in.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.text.input.KeyboardType
import it.selvitro.core.design.v2.NccButton
import it.selvitro.core.design.v2.NccButtonStyle
import it.selvitro.core.design.v2.NccNotice
import it.selvitro.core.design.v2.NccNoticeTone
import it.selvitro.rental.RentalAppGraph
import coil.compose.AsyncImage
import it.selvitro.core.design.BkColor
import it.selvitro.rental.data.GaraCandidate
import it.selvitro.rental.data.GaraCard
import it.selvitro.rental.data.GareLogic
import it.selvitro.rental.data.Money
import it.selvitro.rental.data.t
import it.selvitro.rental.data.tf

// Content of a candidate option: photo, name with list price, and a radio icon.
@Composable
private fun RowScope.CandidateRow(
    candidate: GaraCandidate,
    selected: Boolean,
    inGroup: Boolean,
) {
    // The fixed 64 by 44 dp frame with Crop gives every row's photo the same size, whatever the
    // image's aspect ratio.
    AsyncImage(
        model = candidate.photoUrl,
        contentDescription = null,
        modifier = Modifier
            .size(width = 64.dp, height = 44.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(BkColor.card2),
        contentScale = ContentScale.Crop,
    )
    // weight(1f) gives the text column all the width left over by the photo and the icon, which
    // keeps the icon at the row's end.
    Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Txt(candidate.name, size = 16, weight = FontWeight.SemiBold)
        Txt(
            candidate.listNet?.let {
                val price = Money.euro(it)
                if (inGroup) tf("Listino del gruppo %@", price) ?: t("Senza listino")
                else tf("Listino %@", price) ?: t("Senza listino")
            } ?: t("Senza listino"),
            size = 14,
            color = BkColor.muted,
        )
    }
    // The selected flag sets both the icon and its tint, and these match the border colour
    // OptionBox uses for its on state.
    Icon(
        imageVector = if (selected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
        contentDescription = null,
        modifier = Modifier.size(24.dp),
        tint = if (selected) BkColor.azure2 else BkColor.line2,
    )
}

// Picks a candidate; proposes the cap when its list price is above it.
private fun onCandidateSelected(
    candidate: GaraCandidate,
    card: GaraCard,
    pickedId: MutableState<String?>,
    warning: MutableState<String?>,
    acceptList: MutableState<Boolean>,
    priceText: MutableState<String>,
    capNotice: MutableState<String?>,
) {
    setInventoryId(pickedId, candidate.inventoryId)
    setWarningText(warning, null)
    val cap = card.maxNet
    // If there is no cap, or listNet is present but not above the cap, the list is accepted and
    // an earlier pick's cap note is cleared, as for a group.
    when {
        cap != null && GareLogic.listAboveCap(candidate, cap) ->
            proposeMaxNet(acceptList, priceText, capNotice, cap, GareLogic.listAboveCapText(cap))
        candidate.listNet == null -> setProposeFlag(acceptList, false)
        else -> { setProposeFlag(acceptList, true); setCapNote(capNotice, null) }
    }
}

private fun onGroupSelected(
    card: GaraCard,
    group: GaraCandidate,
    warning: MutableState<String?>,
    acceptList: MutableState<Boolean>,
    priceText: MutableState<String>,
    capNotice: MutableState<String?>,
) {
    setWarningText(warning, null)
    val cap = card.maxNet
    // Unlike candidate selection, a group whose cap is null or not exceeded sets acceptList to true
    // even without a list net, and clears the cap note by passing null to setCapNote.
    if (cap != null && GareLogic.listAboveCap(group, cap)) {
        proposeMaxNet(acceptList, priceText, capNotice, cap, GareLogic.listAboveCapText(cap))
    } else {
        setProposeFlag(acceptList, true)
        setCapNote(capNotice, null)
    }
}

@Composable
private fun OptionBox(
    on: Boolean,
    tag: String,
    enabled: Boolean = true,
    onClick: () -> Unit,
    content: @Composable RowScope.() -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    // The clip comes before background, border and clickable, so the fill and the press feedback
    // stay within the rounded shape. Padding comes last, so the whole box, border included, takes
    // clicks. When on is true, the border widens from 1 to 2 dp and turns azure2.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(BkColor.card, shape)
            .border(if (on) 2.dp else 1.dp, if (on) BkColor.azure2 else BkColor.line2, shape)
            .clickable(role = Role.RadioButton, enabled = enabled, onClick = onClick)
            .testTag(tag)
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

private fun setInventoryId(state: MutableState<String?>, id: String) { state.value = id }
private fun setWarningText(state: MutableState<String?>, text: String?) { state.value = text }
private fun setProposeFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun setCapNote(state: MutableState<String?>, text: String?) { state.value = text }
// The same fill as proposeMax: the sheet's propose flag is its accept-list flag.
private fun proposeMaxNet(acceptList: MutableState<Boolean>, priceText: MutableState<String>, capNotice: MutableState<String?>, cap: Double, text: String) =
    proposeMax(acceptList, priceText, capNotice, cap, text)

/**
 * The offer sheet of a gara: the vehicle to propose (the whole group on a group card), the list
 * price or a net of one's own, then send; a very low price asks for a confirmation first.
 */
@Composable
internal fun GaraOfferSheet(card: GaraCard, onDone: (String) -> Unit, onClose: () -> Unit) {
    val client = RentalAppGraph.api
    val scope = rememberCoroutineScope()
    val group = GareLogic.isGroup(card)
    val pickedId = remember { mutableStateOf<String?>(null) }
    // The list price is accepted by default when the card's default vehicle has one.
    val acceptList = remember { mutableStateOf(GareLogic.defaultCandidate(card)?.listNet != null) }
    val priceText = remember { mutableStateOf("") }
    val capNotice = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val sending = remember { mutableStateOf(false) }
    val lowPrice = remember { mutableStateOf<Double?>(null) }
    val askLow = remember { mutableStateOf(false) }
    fun pick(c: GaraCandidate) {
        if (group) {
            setInventoryId(pickedId, c.inventoryId)
            onGroupSelected(card, c, error, acceptList, priceText, capNotice)
        } else {
            onCandidateSelected(c, card, pickedId, error, acceptList, priceText, capNotice)
        }
    }
    // The card's default vehicle is picked when the sheet opens.
    LaunchedEffect(card.jobId) { GareLogic.defaultCandidate(card)?.let { pick(it) } }
    val candidate = card.candidates.firstOrNull { it.inventoryId == pickedId.value }
    fun offer(confirmLow: Boolean) = send(
        candidate, card, scope, acceptList, priceText, error, capNotice, sending, client,
        onDone, onClose, lowPrice, askLow, confirmLow,
    )

    SheetFrame(GareLogic.title(card), onClose) {
        Txt(GareLogic.periodLine(card), 15, color = BkColor.muted)
        GareLogic.maxNetLine(card.maxNet)?.let { MaxNetBadge(it) }
        card.candidates.forEach { c ->
            OptionBox(pickedId.value == c.inventoryId, "gara-offer-vehicle-${c.inventoryId}", onClick = { pick(c) }) {
                CandidateRow(c, pickedId.value == c.inventoryId, group)
            }
        }
        OptionBox(acceptList.value, "gara-offer-list", enabled = candidate?.listNet != null, onClick = { setProposeFlag(acceptList, true) }) {
            Txt(t("Accetto il mio listino"), 16, FontWeight.SemiBold, modifier = Modifier.weight(1f))
        }
        OptionBox(!acceptList.value, "gara-offer-own", onClick = { setProposeFlag(acceptList, false) }) {
            Txt(t("Propongo un altro netto"), 16, FontWeight.SemiBold, modifier = Modifier.weight(1f))
        }
        if (!acceptList.value) {
            FieldBox(
                GareLogic.netLabel(card), priceText.value, { priceText.value = it },
                placeholder = t("Es. 80"), keyboardType = KeyboardType.Decimal, tag = "gara-offer-net",
            )
        }
        capNotice.value?.let { NccNotice(NccNoticeTone.Amber, it, Icons.Filled.Lock) }
        error.value?.let { ErrorText(it, "gara-offer-error") }
        NccButton(
            t("Invia la proposta"), NccButtonStyle.Navy, Icons.AutoMirrored.Filled.Send,
            modifier = Modifier.testTag("gara-offer-send"), enabled = !sending.value, loading = sending.value,
        ) { offer(confirmLow = false) }
    }
    if (askLow.value) {
        AlertDialog(
            onDismissRequest = { askLow.value = false },
            title = ComposableSingletonsGare.lowPriceTitle,
            text = {
                Txt(
                    lowPrice.value?.let { tf("Il netto è molto sotto il tuo listino (minimo consigliato %@). Lo mandi lo stesso?", Money.euro(it)) }
                        ?: t("Il netto è molto sotto il tuo listino. Lo mandi lo stesso?"),
                    15,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = { askLow.value = false; offer(confirmLow = true) },
                    modifier = Modifier.testTag("gara-low-confirm"),
                    content = ComposableSingletonsGare.confirmLowPriceLabel,
                )
            },
            dismissButton = { TextButton(onClick = { askLow.value = false }, content = ComposableSingletonsGare.correctPriceLabel) },
        )
    }
}
