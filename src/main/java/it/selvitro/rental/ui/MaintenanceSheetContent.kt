/*
 * Renders a sheet for booking a maintenance window on a plate, with start and end date rows, an
 * optional reason, an error line and a save button. The caller owns every value and the saving and
 * error flags as MutableState, so the sheet keeps no state of its own. Saving sends the range
 * through the API client in the caller's scope.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import it.selvitro.core.design.v2.NccButton
import it.selvitro.core.design.v2.NccButtonStyle
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.Plate
import it.selvitro.rental.data.t
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ── Calendar ─────────────────────────────────────────────────────────────────

@Composable
private fun ColumnScope.MaintenanceSheetContent(
    scope: CoroutineScope,
    client: ApiClient,
    plate: Plate,
    onSaved: () -> Unit,
    onClose: () -> Unit,
    from: MutableState<String>,
    to: MutableState<String>,
    reason: MutableState<String>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    // The "to" must stay on/after the "from": when the "from" moves past the "to",
    // push the "to" up to the "from".
    DateRow(label = t("Dal"), value = from.value, onChange = { picked ->
        from.value = picked
        if (to.value < picked) to.value = picked
    })
    // The end picker is bounded below by the current start date.
    DateRow(label = t("Al"), value = to.value, min = from.value, onChange = { picked -> to.value = picked })

    FieldBox(
        label = t("Motivo (facoltativo)"),
        value = reason.value,
        onChange = { reason.value = it },
        placeholder = t("Es. tagliando"),
    )

    error.value?.let { ErrorText(it) }

    NccButton(
        text = t("Salva la manutenzione"),
        style = NccButtonStyle.Navy,
        loading = saving.value,
        modifier = Modifier.testTag("maintenance-save"),
    ) {
        // Set before launching, so the button shows loading while the request runs.
        saving.value = true
        scope.launch {
            maintenanceSheetSave(client, plate, from, to, reason, onSaved, onClose, error, saving)
        }
    }
}
