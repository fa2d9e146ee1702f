/*
 * Holds content for the requests screen: its root header, a dialog asking whether to mark yourself
 * unavailable for a gara, and a small close icon. Row-typed lambdas fit button content, and the
 * rest fit plain slots. Each is a single instance kept for reuse across compositions.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.rental.data.t

internal object ComposableSingletonsRequests {

    val header: @Composable () -> Unit = {
        RootHeader(t("Richieste"))
    }

    /**
     * The bold danger color marks this as the answer that removes the gara from the list.
     */
    val declineConfirmLabel: @Composable RowScope.() -> Unit = {
        Txt(t("Non disponibile"), 15, FontWeight.Bold, BkColor.Danger)
    }

    val declineCancelLabel: @Composable RowScope.() -> Unit = {
        Txt(t("Annulla"), 15, color = BkColor.Azure2)
    }

    val declineTitle: @Composable () -> Unit = {
        Txt(t("Non sei disponibile?"), 18, FontWeight.Bold)
    }

    val declineText: @Composable () -> Unit = {
        Txt(t("La gara sparisce dalla tua lista. Nessuno vede il tuo nome."), 14, color = BkColor.Muted)
    }

    val cancelLabel: @Composable RowScope.() -> Unit = {
        Txt(t("Annulla"), 15, color = BkColor.Azure2)
    }

    /**
     * The icon is sized to 16 dp, below the Material default of 24 dp, and tinted in the faint
     * color.
     */
    val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, t("Chiudi"), tint = BkColor.Faint, modifier = Modifier.size(16.dp))
    }
}
