/*
 * The app's button: a full-width Material 3 button in one of six styles, with an optional icon
 * before its text and a small spinner in the icon's place while loading. It stays pressable while
 * loading; only enabled = false turns it off.
 */
package it.selvitro.core.design.v2

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor

/** Filled navy or azure, outlined, plain text, and the two red ones. */
enum class NccButtonStyle { Navy, Azure, Outline, Text, Destructive, DestructiveOutline }

/** A button with [text], and [icon] before it; [loading] shows a spinner instead of the icon. */
@Composable
fun NccButton(
    text: String,
    style: NccButtonStyle,
    icon: ImageVector? = null,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    onClick: () -> Unit,
) {
    val shape = RoundedCornerShape(12.dp)
    val m = modifier.fillMaxWidth().heightIn(min = 48.dp)
    val label: @Composable () -> Unit = {
        if (loading) {
            CircularProgressIndicator(Modifier.size(18.dp), color = LocalContentColor.current, strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
        } else if (icon != null) {
            Icon(icon, null, Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
        }
        Text(text, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
    }
    when (style) {
        NccButtonStyle.Navy, NccButtonStyle.Azure, NccButtonStyle.Destructive -> {
            val fill = when (style) {
                NccButtonStyle.Navy -> BkColor.ink
                NccButtonStyle.Azure -> BkColor.azure
                else -> BkColor.danger
            }
            Button(
                onClick, m, enabled, shape,
                ButtonDefaults.buttonColors(
                    containerColor = fill, contentColor = Color.White,
                    disabledContainerColor = BkColor.line, disabledContentColor = BkColor.faint,
                ),
            ) { label() }
        }
        NccButtonStyle.Outline, NccButtonStyle.DestructiveOutline -> {
            val ink = if (style == NccButtonStyle.Outline) BkColor.azure2 else BkColor.danger
            OutlinedButton(
                onClick, m, enabled, shape,
                ButtonDefaults.outlinedButtonColors(
                    containerColor = BkColor.card, contentColor = ink, disabledContentColor = BkColor.faint,
                ),
                border = BorderStroke(1.dp, if (enabled) ink.copy(alpha = 0.5f) else BkColor.line),
            ) { label() }
        }
        NccButtonStyle.Text -> TextButton(
            onClick, m, enabled, shape,
            ButtonDefaults.textButtonColors(contentColor = BkColor.azure2, disabledContentColor = BkColor.faint),
        ) { label() }
    }
}
