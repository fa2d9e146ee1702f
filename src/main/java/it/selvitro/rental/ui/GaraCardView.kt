/*
 * Renders job cards for the rental UI. GaraCardView asks GareLogic.isUrgent whether a card is
 * urgent at the given instant. That answer picks both the accent colour and the border of the
 * NccCard wrapper. Tag draws a small pill with a faintly tinted fill, an icon and an upper-cased
 * label.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.v2.NccCard
import it.selvitro.core.design.v2.NccColor
import it.selvitro.core.design.v2.NccRadius
import it.selvitro.rental.data.GaraCard
import it.selvitro.rental.data.GareLogic
import java.time.Instant

@Composable
internal fun Tag(text: String, icon: ImageVector, color: Color) {
    // The fill uses only 8% of the tag colour, while the icon and text use it at full strength.
    Row(
        modifier =
            Modifier.background(color.copy(alpha = 0.08f), RoundedCornerShape(7.dp))
                .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null content description leaves the icon out of accessibility output, so the label
        // alone carries the meaning.
        Icon(icon, null, modifier = Modifier.size(14.dp), tint = color)
        Txt(text.uppercase(), 13, FontWeight.Bold, color, maxLines = 1)
    }
}

@Composable
internal fun GaraCardView(
    card: GaraCard,
    now: Instant,
    highlighted: Boolean,
    onRespond: () -> Unit,
    onDecline: () -> Unit,
) {
    // Urgency depends on `now`, so a card turns urgent only when the caller recomposes with a
    // later instant.
    val urgent = GareLogic.isUrgent(card, now)
    val accent = if (urgent) NccColor.amberText else BkColor.azure2
    // Highlighting takes precedence: a card that is both highlighted and urgent gets the 2dp azure
    // border, not the amber one. The test tag for jobId 42 is "gara-42".
    NccCard(
        modifier =
            (if (highlighted) Modifier.border(
                2.dp,
                BkColor.azure2,
                RoundedCornerShape(NccRadius.card)
            )
            else if (urgent) Modifier.border(
                1.5.dp,
                BkColor.amber.copy(alpha = 0.7f),
                RoundedCornerShape(NccRadius.card),
            )
            else Modifier)
                .testTag("gara-${card.jobId}")
    ) {
        GaraCardContent(card, accent, now, onRespond, onDecline)
    }
}
