/*
 * Shows the detail page of one external rental and runs the actions on it. The rental is fetched
 * through RentalAppGraph.api into local Compose state, and it is fetched again whenever id or
 * version changes. Damage and collect go through act, which reports the change, shows a toast and
 * reloads. Marking the rental returned deletes it through the api, then calls onChanged and leaves
 * the screen instead of reloading. A dialog gates both the return and the collect actions.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.v2.NccHeader
import it.selvitro.core.design.v2.NccPage
import it.selvitro.rental.RentalAppGraph
import it.selvitro.rental.data.ExtRental
import it.selvitro.rental.data.Money
import it.selvitro.rental.data.t
import kotlinx.coroutines.launch

@Composable
private fun ExtRentalDetailScreen(
    id: String,
    version: Int,
    onBack: () -> Unit,
    edit: () -> Unit,
    onChanged: () -> Unit,
) {
    val api = RentalAppGraph.api
    val scope = rememberCoroutineScope()
    // Stays null until the first successful load. While it is null the header shows loading and
    // the body shows only the error text.
    var r by remember { mutableStateOf<ExtRental?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var toast by remember { mutableStateOf<BkToastData?>(null) }
    var confirmDel by remember { mutableStateOf(false) }
    var collectDlg by remember { mutableStateOf(false) }

    // A failed load sets error but keeps the previous r, so a failed refresh still shows the last
    // rental and the error stays hidden.
    suspend fun load() {
        try {
            r = api.loadRental(id)
            error = null
        } catch (e: Exception) {
            error = e.message
        }
    }

    // Steps run in order: op, then onChanged, then the success toast, then a reload. If op throws,
    // onChanged and the success toast are skipped.
    fun act(okMsg: String, op: suspend () -> Unit) {
        scope.launch {
            busy = true
            try {
                op()
                onChanged()
                toast = bkToastSuccess(okMsg)
                load()
            } catch (e: Exception) {
                // The check is made before the error is handled. Only an ExternalApiException
                // triggers a reload, so the rental is refetched after that kind of failure and
                // left as it was after any other exception.
                val fresh = e is ExternalApiException
                bkHandleActionError(e, "Operazione non riuscita", toBkToastData = { toast = it })
                if (fresh) load()
            } finally {
                // This runs on success, failure and coroutine cancellation alike.
                busy = false
            }
        }
    }

    // Keyed on version as well as id, so a caller can force a refetch of the same rental by
    // changing version.
    LaunchedEffect(id, version) { load() }

    Box(Modifier.fillMaxSize()) {
        NccPage(
            onRefresh = { load() },
            header = { NccHeader(title = t("Noleggio"), onBack = onBack, loading = r == null) },
        ) {
            item {
                // A local copy lets the null check smart-cast, which the delegated var r does not
                // allow.
                val rental = r
                if (rental == null) {
                    error?.let { Txt(it) }
                } else {
                    ExtRentalHero(rental)
                    // Actions appear only when nccState equals "OPEN" exactly. Any other state
                    // shows the hero alone.
                    if (rental.nccState == "OPEN") {
                        HSpaced(8) {
                            ExtButton("Prolunga") { edit() }
                            ExtButton("Segna danni") { act("Danni segnati.") { api.damage(id) } }
                            ExtButton("Restituito") { confirmDel = true }
                            ExtButton("Incassa") { collectDlg = true }
                        }
                    }
                }
            }
        }
        BkToast(toast, { toast = null }, Modifier.align(Alignment.BottomCenter).padding(bottom = 12.dp))
    }

    // Unlike act, a successful delete does not reload or show a toast. It calls onChanged and then
    // onBack, and a failure only shows the error toast.
    if (confirmDel) AlertDialog(onDismissRequest = { confirmDel = false },
        confirmButton = {
            TextButton(onClick = {
                confirmDel = false
                scope.launch {
                    try {
                        api.deleteRental(id)
                        onChanged()
                        onBack()
                    } catch (e: Exception) {
                        bkHandleActionError(e, "Operazione non riuscita", toBkToastData = { toast = it })
                    }
                }
            }) { Text("Segna restituito") }
        },
        dismissButton = { TextButton(onClick = { confirmDel = false }) { Text("Annulla") } },
        title = { Text("Segnare come restituito?") },
        text = { Txt("Questo segna il noleggio come restituito; non si può annullare.") },
        containerColor = BkColor.card)

    // The remember below sits inside this branch, so amount is forgotten when the dialog closes.
    // Each reopening prefills again from the current r.
    if (collectDlg) {
        // Prefilled with the outstanding balance, falling back to the full price.
        var amount by remember { mutableStateOf(Money.field(r?.balanceAmount ?: r?.price)) }
        // Confirming closes the dialog first, then passes amount to api.collect as the text the
        // user typed.
        AlertDialog(onDismissRequest = { collectDlg = false },
            confirmButton = { TextButton(onClick = { collectDlg = false; act(t("Incasso registrato.")) { api.collect(id, amount) } }) { Text("Incasso registrato") } },
            dismissButton = { TextButton(onClick = { collectDlg = false }) { Text("Annulla") } },
            title = { Text("Registra incasso") },
            text = { Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) { Txt(t("Quanto ti ha dato il cliente?"), 14, color = BkColor.muted); Input(amount, { amount = it }, testTag = "ext-collect-amount", keyboardType = KeyboardType.Decimal) } },
            containerColor = BkColor.card)
    }
}
