/*
 * Keeps shared button labels: one semibold OK and two identical plain Annulla labels. They are
 * separate values, so callers get different instances, but all three render the same way.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import it.selvitro.core.design.BkColor
import it.selvitro.rental.data.t

internal object ComposableSingletonsKit {

    val okLabel: @Composable RowScope.() -> Unit = {
        Txt(t("OK"), 15, FontWeight.SemiBold, BkColor.Azure2)
    }

    val cancelLabel: @Composable RowScope.() -> Unit = {
        Txt(t("Annulla"), 15, color = BkColor.Azure2)
    }

    val otherCancelLabel: @Composable RowScope.() -> Unit = {
        Txt(t("Annulla"), 15, color = BkColor.Azure2)
    }
}
