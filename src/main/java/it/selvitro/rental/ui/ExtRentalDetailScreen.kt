/*
 * Shows the detail page of one external rental and runs the actions on it. The rental is fetched
 * through RentalAppGraph.api into local Compose state, and it is fetched again whenever id or
 * version changes. Collect and settle go through runExtRentalAction, which shows a toast, reports the
 * change and reloads. Deleting the rental goes through the api, then calls onChanged and leaves
 * the screen instead of reloading. A dialog gates both the delete and the collect actions.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.platform.testTag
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
internal fun ExtRentalDetailScreen(
    id: String,
    version: Int,
    onBack: () -> Unit,
    onEdit: () -> Unit,
    onChanged: () -> Unit,
) {
    val api = RentalAppGraph.api
    val scope = rememberCoroutineScope()
    // Stays null until the first successful load. While it is null the item shows the load error
    // with a retry, or the spinner.
    val rental = remember { mutableStateOf<ExtRental?>(null) }
    val r by rental
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val toastState = remember { mutableStateOf<BkToastData?>(null) }
    var toast by toastState
    val confirmDelete = remember { mutableStateOf(false) }
    var confirmDel by confirmDelete
    val collect = remember { mutableStateOf(false) }
    var collectDlg by collect

    // A failed load sets error but keeps the previous rental, so a failed refresh still shows the
    // last rental and the error stays hidden.
    suspend fun load() {
        extRentalDetailReload(api, id, rental, error)
    }

    // Keyed on version as well as id, so a caller can force a refetch of the same rental by
    // changing version.
    LaunchedEffect(id, version) { load() }

    Box(Modifier.fillMaxSize()) {
        NccPage(
            onRefresh = { load() },
            header = { extRentalHeader(onBack, rental) },
        ) {
            item {
                // The settle actions report through the toast, then call onChanged and reload.
                extRentalDetailItem(rental, error, scope, api, id, onChanged, onEdit, busy, collect, toastState, confirmDelete)
            }
        }
        BkToast(toast, { toast = null }, Modifier.align(Alignment.BottomCenter).padding(bottom = 12.dp))
    }

    // Unlike the actions, a successful delete does not reload or show a toast. It calls onChanged
    // and then onBack, and a failure only shows the error toast.
    if (confirmDel) AlertDialog(onDismissRequest = { confirmDel = false },
        confirmButton = {
            TextButton(onClick = {
                confirmExtRentalDelete(scope, confirmDelete, api, id, onBack, onChanged, toastState)
            }, content = ComposableSingletonsExternal.deleteLabel)
        },
        dismissButton = { TextButton(onClick = { confirmDel = false }, content = ComposableSingletonsExternal.deleteCancelLabel) },
        title = ComposableSingletonsExternal.deleteTitle,
        text = ComposableSingletonsExternal.deleteText,
        containerColor = BkColor.card)

    // The remember below sits inside this branch, so amount is forgotten when the dialog closes.
    // Each reopening prefills again from the current r.
    if (collectDlg) {
        // Prefilled with the outstanding balance, falling back to the full price.
        val amountState = remember { mutableStateOf(Money.field(r?.balanceAmount ?: r?.price)) }
        var amount by amountState
        // Confirming closes the dialog first, then runs the collect as an action: toast, onChanged
        // and a reload.
        AlertDialog(onDismissRequest = { collectDlg = false },
            confirmButton = { TextButton(onClick = { collectDlg = false; runExtRentalAction(scope, busy, onChanged, toastState, api, id, rental, error, t("Incasso registrato.")) { collectExtRentalDetail(api, id, amountState) } }, content = ComposableSingletonsExternal.collectLabel) },
            dismissButton = { TextButton(onClick = { collectDlg = false }, content = ComposableSingletonsExternal.collectCancelLabel) },
            title = ComposableSingletonsExternal.collectTitle,
            text = { Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) { Txt(t("Quanto ti ha dato il cliente?"), 14, color = BkColor.muted); Input(amount, { amount = it }, testTag = "ext-collect-amount", keyboardType = KeyboardType.Decimal) } },
            containerColor = BkColor.card)
    }
}

/** The amount field of the collect dialog. */
@Composable
private fun Input(value: String, onChange: (String) -> Unit, testTag: String, keyboardType: KeyboardType) {
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth().testTag(testTag),
        singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
    )
}
