/*
 * Short messages at the foot of a screen: a tone, a message with that tone, and the toast that
 * shows it in the tone's colours. A toast is a notice: taps go to the page under it. It goes away
 * by itself after a few seconds and calls onDismiss, so the screen clears its state.
 */
package it.selvitro.core.design

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** How a chip or a toast reads: fine, to watch, or gone wrong. */
enum class BkChipTone { Ok, Success, Amber, Warning, Danger }

/** Text colour and fill of a tone. */
internal fun BkChipTone.colors(): Pair<Color, Color> = when (this) {
    BkChipTone.Ok, BkChipTone.Success -> BkColor.ok to BkColor.okBg
    BkChipTone.Amber, BkChipTone.Warning -> BkColor.amberInk to BkColor.amberBg
    BkChipTone.Danger -> BkColor.danger to Color(0xFFFDECEC)
}

/** A message for [BkToast]. */
data class BkToastData(val message: String, val tone: BkChipTone)

/** Shows [data] when it is set; nothing when it is null. */
@Composable
fun BkToast(data: BkToastData?, onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    if (data == null) return
    val dismiss by rememberUpdatedState(onDismiss)
    // A new message starts its own timer, which dismisses only that message: a newer one set in
    // the same frame stays for its full time.
    var expired by remember { mutableStateOf<BkToastData?>(null) }
    LaunchedEffect(data) {
        delay(4_000)
        expired = data
    }
    if (expired == data) SideEffect { dismiss() }
    val (ink, fill) = data.tone.colors()
    val shape = RoundedCornerShape(12.dp)
    Text(
        data.message,
        modifier
            .padding(horizontal = 16.dp)
            .widthIn(max = 560.dp)
            .background(fill, shape)
            .border(1.dp, ink.copy(alpha = 0.3f), shape)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        color = ink,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
