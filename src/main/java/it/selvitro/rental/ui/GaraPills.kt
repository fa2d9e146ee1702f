/*
 * Two composables draw small rounded pill rows, each holding a 16 dp icon beside semibold
 * size-15 text. They share the same padding and spacing. They differ in background, icon, text
 * source and test tag, so UI tests can find each one.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.rental.data.t

/**
 * The note takes no parameters and always shows one fixed message, passed through t before
 * display.
 */
@Composable
internal fun GroupPriceNote() {
    // The background is applied before the padding, so the faint 8% azure2 tint fills the padded
    // rounded area.
    Row(
        Modifier
            .background(BkColor.azure2.copy(alpha = 0.08f), RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp)
            .testTag("gara-group-note"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has a null content description, which marks it as decorative.
        Icon(Icons.Filled.Layers, null, tint = BkColor.azure2, modifier = Modifier.size(16.dp))
        Txt(t("Offri un prezzo per tutto il gruppo"), 15, FontWeight.SemiBold, BkColor.azure2)
    }
}

/**
 * The badge shows the caller's text as given, with no t call, on a neutral card2 background with
 * an ink lock icon.
 */
@Composable
internal fun MaxNetBadge(text: String) {
    Row(
        Modifier
            .background(BkColor.card2, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 6.dp)
            .testTag("gara-maxnet"),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Icons.Filled.Lock, null, tint = BkColor.ink, modifier = Modifier.size(16.dp))
        // No colour argument is passed here, unlike the note's azure2 text.
        Txt(text, 15, FontWeight.SemiBold)
    }
}
