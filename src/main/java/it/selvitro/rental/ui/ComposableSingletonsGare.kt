/*
 * Holds the texts for a low-price warning dialog: the bold title, a bold choice that confirms the
 * price, and a plain choice to correct it. Both choices are typed as row content for buttons.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import it.selvitro.core.design.BkColor
import it.selvitro.rental.data.t

internal object ComposableSingletonsGare {

    val confirmLowPriceLabel: @Composable RowScope.() -> Unit = {
        Txt(t("Sì, confermo il prezzo"), 15, FontWeight.Bold, BkColor.Azure2)
    }

    val correctPriceLabel: @Composable RowScope.() -> Unit = {
        Txt(t("Correggo"), 15, color = BkColor.Azure2)
    }

    val lowPriceTitle: @Composable () -> Unit = {
        Txt(t("Prezzo molto basso"), 18, FontWeight.Bold)
    }
}
