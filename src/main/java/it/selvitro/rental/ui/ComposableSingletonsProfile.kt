/*
 * Groups the fixed content of two profile confirmations: turning on instant sale and deleting the
 * account. Each has a bold title and button labels typed as row content. The instant-sale dialog
 * also has a long muted explanation. The values are built once and reused across recompositions.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import it.selvitro.core.design.BkColor
import it.selvitro.rental.data.t

internal object ComposableSingletonsProfile {

    val profileHeader: @Composable () -> Unit = {
        RootHeader(t("Profilo"))
    }

    /**
     * The confirm choice uses the accent color, while the account-deletion choice uses the danger
     * color.
     */
    val enableDirectLabel: @Composable RowScope.() -> Unit = {
        Txt(t("Sì, attiva"), 15, FontWeight.Bold, BkColor.Azure2)
    }

    val enableDirectCancelLabel: @Composable RowScope.() -> Unit = {
        Txt(t("Annulla"), 15, color = BkColor.Azure2)
    }

    val enableDirectTitle: @Composable () -> Unit = {
        Txt(t("Attivare la vendita immediata?"), 18, FontWeight.Bold)
    }

    /**
     * This is body text at 14 in the muted color, following the title at 18.
     */
    val enableDirectText: @Composable () -> Unit = {
        Txt(t("Sei sicuro? I clienti e le strutture partner prenoteranno e pagheranno subito i tuoi mezzi liberi, senza chiederti conferma. Verrai pagato alle condizioni del tuo listino, con i tuoi netti, come per ogni noleggio. Tieni il calendario sempre aggiornato: un mezzo libero in app si può prenotare subito."), 14, color = BkColor.Muted)
    }

    val deleteAccountLabel: @Composable RowScope.() -> Unit = {
        Txt(t("Elimina definitivamente"), 15, FontWeight.Bold, BkColor.Danger)
    }

    val deleteAccountCancelLabel: @Composable RowScope.() -> Unit = {
        Txt(t("Annulla"), 15, color = BkColor.Azure2)
    }

    val deleteAccountTitle: @Composable () -> Unit = {
        Txt(t("Eliminare l'account?"), 18, FontWeight.Bold)
    }
}
