/*
 * Collects a supplier's or colleague's details in a form held as Compose state, checks the
 * required fields, then sends them to the shared API to create or update the record. onDone is
 * called only after a request succeeds. Each field starts from the given counterpart, or is empty,
 * and stays as text until save, when the strings are trimmed and the payment days parsed. The
 * request runs in a coroutine tied to the composition, and a failure's userMessage becomes the
 * error shown.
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
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import it.selvitro.core.design.v2.NccButton
import it.selvitro.core.design.v2.NccButtonStyle
import it.selvitro.rental.RentalAppGraph
import it.selvitro.rental.data.Counterpart
import it.selvitro.rental.data.CounterpartBody
import it.selvitro.rental.data.t
import kotlinx.coroutines.launch

// Sheet to create or edit a supplier or colleague; the archive button shows only when editing.
@Composable
internal fun CounterpartSheet(kind: String, counterpart: Counterpart?, onClose: () -> Unit, onDone: () -> Unit) {
    val api = RentalAppGraph.api; val scope = rememberCoroutineScope()
    // remember has no key, so these initial values are read once: a different counterpart passed
    // to a sheet that is still shown does not refill the fields.
    var name by remember { mutableStateOf(counterpart?.name ?: "") }
    var contact by remember { mutableStateOf(counterpart?.contact ?: "") }
    var phone by remember { mutableStateOf(counterpart?.phone ?: "") }
    var email by remember { mutableStateOf(counterpart?.email ?: "") }
    var iban by remember { mutableStateOf(counterpart?.iban ?: "") }
    var paymentDays by remember { mutableStateOf(counterpart?.paymentTermsDays?.toString() ?: "") }
    var notes by remember { mutableStateOf(counterpart?.notes ?: "") }
    val savingState = remember { mutableStateOf(false) }; val errorState = remember { mutableStateOf<String?>(null) }
    var saving by savingState; var error by errorState
    // Any kind other than "supplier" is treated as a colleague, both for the title and for the
    // required fields.
    val isSupplier = kind == "supplier"
    SheetFrame(counterpart?.name ?: t(if (isSupplier) "Nuovo fornitore" else "Nuovo collega"), onClose) {
        FieldBox(t("Nome"), name, { name = it }, capitalization = KeyboardCapitalization.Words, tag = "cp-name")
        FieldBox(t("Referente"), contact, { contact = it }, capitalization = KeyboardCapitalization.Words)
        FieldBox(t("Telefono"), phone, { phone = it }, keyboardType = KeyboardType.Phone)
        FieldBox(t("Email"), email, { email = it }, keyboardType = KeyboardType.Email)
        FieldBox(t("IBAN"), iban, { iban = it }, capitalization = KeyboardCapitalization.Characters)
        FieldBox(t("Giorni per pagare"), paymentDays, { paymentDays = it }, keyboardType = KeyboardType.Number, placeholder = t("Es. 30"))
        FieldBox(t("Note"), notes, { notes = it })
        error?.let { ErrorText(it) }
        NccButton(t("Salva"), NccButtonStyle.Navy, loading = saving, modifier = Modifier.testTag("cp-save")) {
            // Colleagues also need a contact person. This check runs before any request, so a
            // blank name never reaches the API.
            if (name.isBlank() || (kind != "supplier" && contact.isBlank())) { error = t(if (kind == "supplier") "Manca il nome." else "Servono nome e referente."); return@NccButton }
            // The error is cleared here so that a stale message does not stay visible while the
            // new attempt runs.
            saving = true; error = null
            scope.launch {
                // The kind tells a supplier from a colleague. For payment days, "30" becomes 30,
                // while "" or "abc" falls back to 0.
                val body = CounterpartBody(kind, name.trim(), contact.trim(), phone.trim(), email.trim(), iban = iban.trim(), paymentTermsDays = paymentDays.toIntOrNull() ?: 0, notes = notes.trim())
                // A null counterpart means create; otherwise its id selects the record to
                // update. onDone runs only if the save succeeds; saving drops either way.
                counterpartSaveReport(counterpart, api, body, onDone, errorState, savingState)
            }
        }
        // Suppliers and colleagues both go through archiveCounterpart. The button is disabled only
        // while a save is in flight.
        if (counterpart != null) { NccButton(t("Archivia"), NccButtonStyle.Text, enabled = !saving, modifier = Modifier.testTag("cp-archive")) { scope.launch { counterpartSheetArchiveReport(api, counterpart, onDone, errorState) } }; NoteRow(Icons.Filled.Info, t("Archiviata non si sceglie più nei nuovi noleggi; quelli vecchi la tengono.")) }
    }
}
