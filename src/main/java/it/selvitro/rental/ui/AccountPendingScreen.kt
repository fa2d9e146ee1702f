/*
 * Shows the blocking screen for an account that cannot operate yet, picking title, message and
 * icon from its state and offering a manual recheck and logout. The retry button sets `checking`
 * and bumps `trigger`. The LaunchedEffect keyed on `trigger` then runs the suspending `onRetry`
 * and clears `checking` when it returns, so the button shows loading for the whole call.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GppMaybe
import androidx.compose.material.icons.filled.HourglassTop
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.v2.NccButton
import it.selvitro.core.design.v2.NccButtonStyle
import it.selvitro.core.design.v2.NccGroup
import it.selvitro.core.design.v2.NccPage
import it.selvitro.core.design.v2.NccPageWidth
import it.selvitro.rental.data.Account
import it.selvitro.rental.data.AccountState
import it.selvitro.rental.data.t

/**
 * Account in verifica, sospeso o non abilitato: titolo e messaggio per lo stato, riepilogo dell'attività
 * quando è in verifica, "Controlla di nuovo" (richiama [onRetry]) ed "Esci".
 * "Elimina account" non compare per gli account non abilitati come operatori.
 */
@Composable
fun AccountPendingScreen(account: Account, onRetry: suspend () -> Unit, onLogout: () -> Unit) {
    // Drives the retry button's loading state. It goes true on press and false only after
    // `onRetry` returns.
    var checking by remember { mutableStateOf(false) }
    // `trigger` cambia a ogni tentativo manuale: è la chiave del LaunchedEffect, quindi ogni pressione
    // rilancia `onRetry`.
    var trigger by remember { mutableStateOf(0) }
    // A new key cancels any running effect and starts a new one. A second press during a slow
    // `onRetry` therefore abandons the first call.
    LaunchedEffect(trigger) {
        // On first composition `trigger` is 0, so nothing is called until a press. The first press
        // moves it from 0 to 1 and runs `onRetry` once.
        if (trigger > 0) {
            onRetry()
            // Runs only if `onRetry` completes normally. If the effect is cancelled first, this
            // line is skipped.
            checking = false
        }
    }
    // Any state other than Suspended or NotOperator, InReview included, gets the review title.
    val title = when (account.state) {
        AccountState.Suspended -> t("Account sospeso")
        AccountState.NotOperator -> t("Account non abilitato")
        else -> t("Account in verifica")
    }
    val message = when (account.state) {
        AccountState.Suspended -> t("Il tuo account è sospeso. Scrivi a info@acme.example per sapere come riattivarlo.")
        // Each part is translated separately and joined with a space, so the deletion hint is
        // added only for NotOperator accounts.
        AccountState.NotOperator -> t("Questo account non è registrato come operatore di noleggio. Scrivi a info@acme.example per abilitarlo.") + " " + t("Per eliminare l'account usa l'app o il sito con cui l'hai creato, o scrivi a info@acme.example.")
        else -> t("Acme sta verificando i tuoi dati e ti scrive via email appena l'account è attivo, di solito entro un giorno lavorativo.")
    }
    NccPage(width = NccPageWidth.Form, header = {}) { item {
        Column(
            modifier = Modifier.fillMaxWidth().navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            RentalBrand(110.dp, Modifier.padding(top = 24.dp))
            // Only InReview gets the hourglass. Every other state shows the warning icon.
            Icon(if (account.state == AccountState.InReview) Icons.Filled.HourglassTop else Icons.Filled.GppMaybe, null, tint = BkColor.azure, modifier = Modifier.padding(top = 12.dp).size(44.dp))
            Txt(title, 26, FontWeight.Bold, modifier = Modifier.testTag("account-pending-title"), align = TextAlign.Center)
            Txt(message, 15, color = BkColor.muted, align = TextAlign.Center)
            // The business summary appears only while under review. It needs a non-null
            // `businessName`, and the pickup line also needs a non-null `pickupAddress`.
            if (account.state == AccountState.InReview) {
                account.businessName?.let { businessName ->
                    NccGroup {
                        InfoLine(t("Attività"), businessName)
                        account.pickupAddress?.let { InfoLine(t("Sede di ritiro"), it) }
                    }
                }
            }
            NccButton(t("Controlla di nuovo"), NccButtonStyle.Navy, loading = checking, modifier = Modifier.testTag("account-pending-retry")) {
                // `checking` is set before `trigger` changes, so the loading state is already on
                // when the relaunched effect starts.
                checking = true
                trigger++
            }
            NccButton(t("Esci"), NccButtonStyle.Text, modifier = Modifier.testTag("account-pending-logout"), onClick = onLogout)
            // Il pulsante di eliminazione non compare per gli account non abilitati come operatori.
            if (account.state != AccountState.NotOperator) DeleteAccountButton()
        }
    } }
}
