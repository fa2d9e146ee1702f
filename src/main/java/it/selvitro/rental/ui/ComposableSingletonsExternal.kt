/*
 * Keeps ready-made text blocks for three dialogs on the external-rental screen: deleting a rental,
 * registering a payment, and a warning that there are not enough vehicles. Lambdas typed
 * RowScope.() -> Unit match Material 3 button content, and plain () -> Unit lambdas suit slots
 * without a row receiver. Each value is created once and reused, so callers pass an unchanged
 * lambda on every recomposition.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import it.selvitro.core.design.BkColor
import it.selvitro.rental.data.t

internal object ComposableSingletonsExternal {

    /**
     * The destructive choice is drawn bold in the danger color.
     */
    val deleteLabel: @Composable RowScope.() -> Unit = {
        Txt(t("Elimina"), 15, FontWeight.Bold, BkColor.Danger)
    }

    val deleteCancelLabel: @Composable RowScope.() -> Unit = {
        Txt(t("Annulla"), 15, color = BkColor.Azure2)
    }

    val deleteTitle: @Composable () -> Unit = {
        Txt(t("Eliminare il noleggio?"), 18, FontWeight.Bold)
    }

    val deleteText: @Composable () -> Unit = {
        Txt(t("I mezzi tornano disponibili in quelle date su sito e app."), 14, color = BkColor.Muted)
    }

    val collectLabel: @Composable RowScope.() -> Unit = {
        Txt(t("Registra"), 15, FontWeight.Bold, BkColor.Azure2)
    }

    val collectCancelLabel: @Composable RowScope.() -> Unit = {
        Txt(t("Annulla"), 15, color = BkColor.Azure2)
    }

    val collectTitle: @Composable () -> Unit = {
        Txt(t("Registra incasso"), 18, FontWeight.Bold)
    }

    /**
     * Saving anyway uses the danger color, like the delete choice.
     */
    val saveAnywayLabel: @Composable RowScope.() -> Unit = {
        Txt(t("Salva comunque"), 15, FontWeight.Bold, BkColor.Danger)
    }

    val changeDatesLabel: @Composable RowScope.() -> Unit = {
        Txt(t("Cambia date o mezzi"), 15, FontWeight.SemiBold, BkColor.Azure2)
    }

    val overbookingTitle: @Composable () -> Unit = {
        Txt(t("Mezzi non sufficienti"), 18, FontWeight.Bold)
    }

    val restoreLabel: @Composable RowScope.() -> Unit = {
        Txt(t("Riattiva"), 14, FontWeight.SemiBold, BkColor.Azure2)
    }
}
