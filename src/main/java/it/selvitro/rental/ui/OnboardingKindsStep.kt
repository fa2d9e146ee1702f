/*
 * Renders the onboarding step where the user picks the vehicle kinds they rent, as a grid of cards
 * built from VehicleKind entries. Each card reads its selected state from the OnboardingForm
 * passed in. When tapped, a card hands the callback a copy of the form with that kind added or
 * removed. The composable keeps no state of its own, so the caller must store the returned form
 * and recompose before the new selection shows.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.v2.NccRadius
import it.selvitro.rental.data.VehicleKind
import it.selvitro.rental.data.t

// Vehicle kind selection step: a two-column grid of toggleable cards.
@Composable
internal fun Kinds(form: OnboardingForm, update: (OnboardingForm) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Title(
            t("Cosa noleggi?"),
            t("Scegli i tipi di mezzi, anche più di uno. Solo mezzi senza conducente.")
        )
        // chunked(2) yields pairs, so five kinds give rows of 2, 2 and 1. Because every card uses
        // weight(1f), the cards in a row split its width evenly, and a lone last card spans the
        // whole row.
        VehicleKind.entries.chunked(2).forEach { list ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                for (kind in list) {
                    // The click lambda captures this value, so a second tap only removes the kind
                    // after the parent has recomposed with the updated form.
                    val selected = form.kinds.contains(kind)
                    val shape = RoundedCornerShape(NccRadius.card)
                    // Clipping and the background share one shape, so both the fill and the touch
                    // ripple follow the rounded corners. Selected cards keep a border, but it is
                    // transparent.
                    val modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 96.dp)
                        .clip(shape)
                        .background(
                            if (selected) BkColor.azure2 else BkColor.card,
                            shape
                        )
                        .border(
                            1.dp,
                            if (selected) Color.Transparent else BkColor.line,
                            shape
                        )
                    // Role.Checkbox tells accessibility services that the card toggles; no checked
                    // state is attached here.
                    val role = Role.Checkbox
                    // clickable comes before padding, so the 14.dp inset is also tappable. The
                    // test tag is "onb-kind-" followed by kind.raw.
                    Column(
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                        horizontalAlignment = Alignment.Start,
                        modifier = modifier
                            .clickable(role = role, onClick = {
                                val kinds = form.kinds
                                update(
                                    form.copy(
                                        kinds = if (selected) kinds - kind else kinds + kind
                                    )
                                )
                            })
                            .testTag("onb-kind-" + kind.raw)
                            .padding(14.dp)
                    ) {
                        // The icon has no content description because the title below it already
                        // names the kind.
                        val tint = if (selected) Color.White else BkColor.azure
                        Icon(
                            imageVector = kindIcon(kind),
                            contentDescription = null,
                            modifier = Modifier.size(26.dp),
                            tint = tint
                        )
                        // The text colour switches together with the icon tint, so both stay
                        // readable on the selected fill.
                        Txt(
                            kind.title,
                            16,
                            FontWeight.SemiBold,
                            if (selected) Color.White else BkColor.ink,
                        )
                    }
                }
            }

        }
        // The informational note comes after all the card rows.
        NoteRow(
            Icons.Filled.Info,
            t("Con conducente è SelviTro NCC; barche e gommoni sono SelviTro Skipper; i tour guidati in e-bike sono SelviTro Experience.")
        )
    }
}
