/*
 * Two bottom sheets let the user pick a date range plus optional text, then create either a
 * closure (for one model or, with no model, for the whole site) or a maintenance period for one
 * plate through the shared API client. Each keeps its inputs in remembered Compose state and keeps
 * the end date from falling before the start date. The save button marks the sheet as saving and
 * runs the request in a coroutine. On success the sheet reports back and then closes; on failure
 * it shows an error and stays open; in both cases the saving flag is cleared.
 */
package it.selvitro.rental.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.v2.NccButton
import it.selvitro.core.design.v2.NccButtonStyle
import it.selvitro.rental.RentalAppGraph
import it.selvitro.rental.data.Plate
import it.selvitro.rental.data.RentalModel
import it.selvitro.rental.data.t
import it.selvitro.rental.data.tf
import kotlinx.coroutines.launch

@Composable
private fun ClosureSheet(
    models: List<RentalModel>,
    initialModel: String?,
    initialDay: String,
    onClose: () -> Unit,
    onDone: (String, BkChipTone) -> Unit,
) {
    val api = RentalAppGraph.api
    val scope = rememberCoroutineScope()
    var model by remember { mutableStateOf(initialModel) }
    var start by remember { mutableStateOf(initialDay) }
    var end by remember { mutableStateOf(initialDay) }
    var reason by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    SheetFrame(t("Chiudi un periodo"), onClose) {
        PickerRow(
            t("Cosa chiudi"),
            (listOf<Pair<String?, String>>(null to t("Tutta la sede")) + models.map { it.id to it.name }),
            model,
            { model = it },
        )
        // The dates are compared as plain strings. Moving the start past the current end pulls the
        // end along with it, so the range is never reversed.
        DateRow(t("Dal"), start, null, { start = it; if (end < it) end = it })
        DateRow(t("Al"), end, start, { end = it })
        FieldBox(t("Motivo (facoltativo)"), reason, { reason = it }, tag = "closure-reason")
        NoteRow(Icons.Filled.Info, t("I noleggi già pagati in quei giorni restano validi: te li segnaliamo."))
        error?.let { ErrorText(it) }
        NccButton(
            t("Chiudi il periodo"), NccButtonStyle.Navy, loading = saving,
            modifier = Modifier.testTag("closure-save"),
        ) {
            // Set before the coroutine starts so the button shows its loading state right away.
            saving = true
            scope.launch {
                try {
                    // This sheet always sends pitchId as null. A reason that is blank after
                    // trimming is sent as null rather than as an empty string.
                    val created = api.createClosure(
                        pitchId = null,
                        modelId = model,
                        start = start,
                        end = end,
                        reason = reason.trim().takeIf { it.isNotEmpty() },
                    )
                    // A missing count counts as zero. With 3 conflicts the message includes 3 and
                    // the tone is Warning; with 0 it is the plain message with Success.
                    val conflicts = created.conflictCount ?: 0
                    onDone(
                        if (conflicts > 0) tf("Periodo chiuso · %@ noleggi da riassegnare", conflicts)
                        else t("Periodo chiuso"),
                        if (conflicts == 0) BkChipTone.Success else BkChipTone.Warning,
                    )
                    // Runs only after onDone, so the caller gets the result before the sheet
                    // closes.
                    onClose()
                } catch (e: ApiException) {
                    // The API's own message is shown when it has one; otherwise the generic
                    // invalid-period text is used.
                    error = e.message ?: t("Periodo non valido, controlla le date")
                } catch (e: Exception) {
                    error = t("Periodo non valido, controlla le date")
                } finally {
                    // Runs on success and on failure alike, so the button never stays in its
                    // loading state.
                    saving = false
                }
            }
        }
    }
}

@Composable
private fun MaintenanceSheet(
    plate: Plate,
    initialDay: String,
    onClose: () -> Unit,
    onDone: () -> Unit,
) {
    val api = RentalAppGraph.api
    val scope = rememberCoroutineScope()
    var start by remember { mutableStateOf(initialDay) }
    var end by remember { mutableStateOf(initialDay) }
    var note by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    SheetFrame(tf("Manutenzione %@", plate.plate), onClose) {
        DateRow(t("Dal"), start, null, { start = it; if (end < it) end = it })
        DateRow(t("Al"), end, start, { end = it })
        FieldBox(t("Note (facoltativo)"), note, { note = it }, tag = "maintenance-note")
        NoteRow(Icons.Filled.Info, t("La targa risulta non disponibile in NCC nelle date indicate."))
        error?.let { ErrorText(it) }
        NccButton(
            t("Salva"), NccButtonStyle.Navy, loading = saving,
            modifier = Modifier.testTag("maintenance-save"),
        ) {
            saving = true
            scope.launch {
                try {
                    // A note that is empty after trimming is sent as null.
                    api.createMaintenance(plate.id, start, end, note.trim().takeIf { it.isNotEmpty() })
                    onDone()
                    onClose()
                } catch (e: ApiException) {
                    error = e.message ?: t("Periodo non valido, controlla le date")
                } catch (e: Exception) {
                    error = t("Periodo non valido, controlla le date")
                } finally {
                    saving = false
                }
            }
        }
    }
}
