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
import it.selvitro.rental.data.ApiError
import it.selvitro.rental.data.Plate
import it.selvitro.rental.data.RentalModel
import it.selvitro.rental.data.t
import it.selvitro.rental.data.tf
import kotlinx.coroutines.launch

@Composable
internal fun ClosureSheet(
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
    // Held as states, so closureSheetSave can set them.
    val savingState = remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var saving by savingState
    val error by errorState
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
                // The helper reads the fields once, so they go in as fresh states.
                closureSheetSave(
                    api, mutableStateOf(model), mutableStateOf(start), mutableStateOf(end), mutableStateOf(reason),
                    onDone, onClose, errorState, savingState,
                )
            }
        }
    }
}

@Composable
internal fun MaintenanceSheet(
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
                    // maintenanceBlockRequest sends a note that is blank after trimming as null.
                    maintenanceBlockRequest(api, plate, mutableStateOf(start), mutableStateOf(end), mutableStateOf(note))
                    onDone()
                    onClose()
                } catch (e: ApiError) {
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
