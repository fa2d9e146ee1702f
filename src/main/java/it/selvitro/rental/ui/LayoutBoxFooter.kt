/*
 * Places footer content in a centered column that shares the same layout class with everything
 * inside it.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.v2.NccLayout
import it.selvitro.core.design.v2.NccLayoutClass
import it.selvitro.core.design.v2.NccPageWidth
import it.selvitro.core.design.v2.localNccLayout

/**
 * Full-width footer box on the screen background. The layout class is derived from the
 * available width and provided to [content], which is capped at the reading width.
 */
@Composable
fun LayoutBoxFooter(content: @Composable () -> Unit) {
    // The background is drawn on this full-width box, so it spans the screen even where the inner
    // column is narrower, and the Center alignment places that column in the middle.
    BoxWithConstraints(
        modifier = Modifier.fillMaxWidth().background(BkColor.screen),
        contentAlignment = Alignment.Center,
    ) {
        // The width in dp is truncated, so 599.7 dp is classified as 599.
        val nlc = NccLayoutClass.of(maxWidth.value.toInt())
        // Everything inside this subtree that reads localNccLayout gets the class measured from
        // this box's width.
        CompositionLocalProvider(localNccLayout provides nlc) {
            // widthIn comes before fillMaxWidth, so the column fills the available width only up
            // to the reading cap; the padding then eats into that capped width.
            Box(
                Modifier
                    .widthIn(max = NccLayout.maxWidth(NccPageWidth.Reading, nlc))
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 12.dp),
            ) { content() }
        }
    }
}
