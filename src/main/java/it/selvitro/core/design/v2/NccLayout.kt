/*
 * Layout tokens of the v2 components: a few extra colours, the card radius, page widths and the
 * width class of the screen. A page is as wide as a phone screen; on wider screens it is capped at
 * its reading or form width.
 */
package it.selvitro.core.design.v2

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Text colours for the ok and amber fills. */
object NccColor {
    val okInk = Color(0xFF155E39)
    val amberText = Color(0xFF8A4F00)
}

/** Corner radii. */
object NccRadius {
    val card = 14.dp
}

/** How wide a page may grow on a large screen. */
enum class NccPageWidth(val max: Dp) { Form(520.dp), Reading(680.dp) }

/** Width class of the screen, from its width in dp. */
enum class NccLayoutClass {
    Compact, Medium, Expanded;

    companion object {
        fun of(widthDp: Int): NccLayoutClass = when {
            widthDp < 600 -> Compact
            widthDp < 840 -> Medium
            else -> Expanded
        }
    }
}

/** Widths that follow from a page width and a layout class. */
object NccLayout {
    /** No cap on a phone; the page's own width on anything wider. */
    fun maxWidth(width: NccPageWidth, layout: NccLayoutClass): Dp =
        if (layout == NccLayoutClass.Compact) Dp.Unspecified else width.max
}

/** The layout class of the enclosing box. */
val localNccLayout = compositionLocalOf { NccLayoutClass.Compact }
