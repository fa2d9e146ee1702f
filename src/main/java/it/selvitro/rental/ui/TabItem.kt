/*
 * Renders one entry of a Compose tab bar: a clickable column marked with the tab role and a test
 * tag. It holds an icon, an optional count badge and a one-line title. The on flag picks the icon
 * variant, the tint and the title weight, while the caller supplies the layout modifier and the
 * click handler.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.rental.data.tf

/*
 * Draws a single tab: its icon, a badge with the count when it is above zero, and its title.
 */
@Composable
internal fun TabItem(
    tab: Tab,
    on: Boolean,
    count: Int,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // One tint is shared by the icon and the title, so the selected state colours both together.
    val color = if (on) BkColor.azure2 else BkColor.muted
    Column(
        modifier = modifier
            .heightIn(min = 50.dp)
            .clickable(role = Role.Tab, onClick = onClick)
            .testTag("tab-${tab.id}"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The 44 by 28 dp box is wider than the 24 dp icon, leaving room at its top-right corner
        // where the badge is anchored and then nudged 2 dp right and 4 dp up.
        Box(
            modifier = Modifier.size(width = 44.dp, height = 28.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The icon has no description of its own because clickable merges descendant
            // semantics, so the title text names the tab.
            Icon(
                imageVector = if (on) tab.on else tab.off,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = color,
            )
            // A count of zero or below shows no badge, while a count of 3 shows a red circle with
            // "3".
            if (count > 0) {
                // The spoken label is built apart from the visible digits, so screen readers hear
                // a phrase while the badge shows only the number.
                val badge = tf("%d da vedere", count)
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .offset(x = 2.dp, y = (-4).dp)
                        .sizeIn(minWidth = 18.dp, minHeight = 18.dp)
                        .background(BkColor.danger, CircleShape)
                        // Descrizione per l'accessibilità, es. "3 da vedere".
                        .semantics { contentDescription = badge },
                    contentAlignment = Alignment.Center,
                ) {
                    // The badge size is only a minimum, so a count like 120 widens the badge past
                    // 18 dp and the circle stretches into a pill.
                    Txt(
                        text = count.toString(),
                        size = 11,
                        weight = FontWeight.Bold,
                        color = Color.White,
                        align = TextAlign.Center,
                    )
                }
            }
        }
        // A single line keeps a long title from wrapping and making this tab taller than its
        // neighbours.
        Txt(
            tab.title,
            11,
            weight = if (on) FontWeight.SemiBold else FontWeight.Normal,
            color = color,
            maxLines = 1,
        )
    }
}
