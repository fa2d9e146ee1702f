/*
 * Small status pieces: a pill with a short state, a notice box with a message in its tone's
 * colours, and the empty state a list shows when it has nothing in it.
 */
package it.selvitro.core.design.v2

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.colors

/** A short state in the colours of [tone]. */
@Composable
fun NccPill(text: String, tone: BkChipTone) {
    val (ink, fill) = tone.colors()
    Text(
        text, Modifier.background(fill, RoundedCornerShape(50)).padding(horizontal = 10.dp, vertical = 4.dp),
        color = ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
    )
}

/** The tone of a [NccNotice]. */
enum class NccNoticeTone(internal val chip: BkChipTone) { Ok(BkChipTone.Ok), Amber(BkChipTone.Amber), Danger(BkChipTone.Danger) }

/** A message box in the colours of [tone], with [icon] before the text. */
@Composable
fun NccNotice(tone: NccNoticeTone, text: String, icon: ImageVector? = null, modifier: Modifier = Modifier) {
    val (ink, fill) = tone.chip.colors()
    Row(
        modifier.fillMaxWidth().background(fill, RoundedCornerShape(12.dp)).padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon?.let { Icon(it, null, Modifier.size(20.dp), tint = ink) }
        Text(text, color = ink, fontSize = 15.sp)
    }
}

/** What an empty list shows: an icon, a [title] and a line of [body]. */
@Composable
fun NccEmptyState(icon: ImageVector, title: String, body: String) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 24.dp, horizontal = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(icon, null, Modifier.size(44.dp), tint = BkColor.faint)
        Text(title, color = BkColor.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text(body, color = BkColor.muted, fontSize = 15.sp, textAlign = TextAlign.Center)
    }
}
