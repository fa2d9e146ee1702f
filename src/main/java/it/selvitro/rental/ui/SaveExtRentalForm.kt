/*
 * Provides the edit screen for an external rental: it loads the rental's form together with the
 * model and counterpart lists, then shows either a load-failure view, the editable form, or an
 * overbooking confirmation view. Saving runs the form's own check first, then calls the API on a
 * coroutine. An overbooking reply is stored as state and switches the screen to the confirmation
 * view. From there, saving again sends the confirm flag.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.ApiError
import it.selvitro.rental.data.Counterpart
import it.selvitro.rental.data.Dates
import it.selvitro.rental.data.ExtLogic
import it.selvitro.rental.data.ExtRental
import it.selvitro.rental.data.ExtRentalForm
import it.selvitro.rental.data.RentalModel
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.t
import it.selvitro.rental.data.userMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * External-provider screens. On an overbooking conflict the edit screen does not block: it shows
 * the [it.selvitro.rental.data.Conflict] with an explicit confirmation, and saving again sends the
 * confirm flag.
 */

@Composable
fun ExtRentalEditScreen(
    id: String,
    api: ApiClient,
    onSaved: (ExtRental) -> Unit,
    onBack: () -> Unit,
) {
    // The scope outlives recompositions, so a save launched from a click keeps running while the
    // screen redraws.
    val scope = rememberCoroutineScope()
    var models by remember { mutableStateOf<List<RentalModel>>(emptyList()) }
    var counterparts by remember { mutableStateOf<List<Counterpart>>(emptyList()) }
    // Stays null until loading succeeds. A null form once loading has finished sends the screen to
    // the failure view.
    val formState = remember { mutableStateOf<ExtRentalForm?>(null) }
    var form by formState
    var loading by remember { mutableStateOf(true) }
    val savingState = remember { mutableStateOf(false) }
    var saving by savingState
    // The error texts and the motivo are saveable across recreation. The models, form and
    // overbooking are kept only by remember, so they come back from a fresh load.
    var loadError by rememberSaveable { mutableStateOf<String?>(null) }
    val errorState = rememberSaveable { mutableStateOf<String?>(null) }
    var error by errorState
    // While this is non-null the confirmation view replaces the form. Only Annulla or a new failed
    // save changes it.
    val overbookingState = remember { mutableStateOf<ApiError.Overbooking?>(null) }
    var overbooking by overbookingState
    var motivo by rememberSaveable { mutableStateOf("") }

    // Keyed on id, so a different id reloads. The loading flag is cleared after fold on both the
    // success and failure paths.
    LaunchedEffect(id) {
        attempt(externalRentalEditLoad(id, api)).fold(
            onSuccess = { loaded ->
                models = loaded.models; counterparts = loaded.counterparts; form = loaded.form
            },
            onFailure = { loadError = userMessage(it) },
        )
        loading = false
    }

    // Validates locally first; an overbooking reply switches to the confirmation view.
    fun save(confirm: Boolean) {
        saveExtRentalForm(scope, formState, errorState, savingState, id, api, onSaved, overbookingState, confirm)
    }

    if (loading) Center { CircularProgressIndicator() }
    else {
        // Copies to locals let the null checks smart-cast, which the delegated vars do not allow.
        val loadFailure = loadError
        val f = form
        // Even without a message, a null form still reaches this view, and the fallback text
        // covers it.
        if (loadFailure != null || f == null) {
            Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
                Spacer(Modifier.height(48.dp))
                Text(
                    loadFailure ?: "Impossibile caricare il noleggio.",
                    color = MaterialTheme.colorScheme.error, textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(12.dp))
                Button(onClick = onBack) { Text("Indietro") }
            }
        } else {
            val ob = overbooking
            if (ob != null) {
                // Show the conflict and require a motivo before the confirmed save.
                Column(
                    Modifier.fillMaxSize().padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(
                        "Sovrapposizione — autorizzazione esterna",
                        style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.error,
                    )
                    Card(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(16.dp)) {
                            Text(ExtLogic.overbookingText(ob.available, ob.quantity))
                        }
                    }
                    OutlinedTextField(
                        motivo, { motivo = it }, label = { Text(t("Motivo")) }, singleLine = false,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The confirm button appears only when motivo holds non-blank text, so a value
                    // of "  " keeps it hidden.
                    if (motivo.isNotBlank()) {
                        Button(onClick = { save(true) }, enabled = !saving) { Text("Conferma e salva") }
                    }
                    // Cancelling returns to the form but keeps the typed motivo for a later
                    // conflict.
                    TextButton(onClick = { overbooking = null }) { Text("Annulla") }
                    error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            } else {
                val subtitle = "${Dates.short(f.pickupDay)} → ${Dates.short(f.returnDay)}"
                // The plain save passes confirm as false. The shell receives saving and error to
                // show progress and messages.
                EntityFormShell("Noleggio esterno", subtitle, onBack, { save(false) }, saving, error) {
                    // Each field change replaces the whole form state with the new form.
                    ExtRentalFormFields(f, { form = it }, models, counterparts)
                }
            }
        }
    }
}

/**
 * Saves the form of [formState]: a null id creates the rental, any other id updates it. [force]
 * confirms an overbooking, which otherwise lands in [overbookingState].
 */
internal fun saveExtRentalForm(
    scope: CoroutineScope,
    formState: MutableState<ExtRentalForm?>,
    errorState: MutableState<String?>,
    savingState: MutableState<Boolean>,
    id: String?,
    api: ApiClient,
    onSaved: (ExtRental) -> Unit,
    overbookingState: MutableState<ApiError.Overbooking?>,
    force: Boolean,
) {
    val form by formState
    var error by errorState
    var saving by savingState
    var overbooking by overbookingState
    // The request uses this snapshot, so edits typed while it runs do not change what is sent.
    val current = form ?: return
    // A non-null problem text blocks the request and is shown in place of a server error.
    val problem = current.problem()
    if (problem != null) {
        error = problem
        return
    }
    // The old error is cleared and saving is raised before launching, which disables the save
    // buttons until the request ends.
    error = null
    saving = true
    scope.launch {
        attempt { saveExtRental(id, api, current, force) }
            .onSuccess { onSaved(it) }
            .onFailure { e ->
                if (e is ApiError.Overbooking) overbooking = e else error = userMessage(e)
            }
        // This runs after either outcome, so a failed save can be retried.
        saving = false
    }
}

/** What the edit screen loads: the models, the active counterparts and the form. */
internal class ExtRentalEditLoad(val models: List<RentalModel>, val counterparts: List<Counterpart>, val form: ExtRentalForm)

/** Loads the models, the active counterparts and the form of rental [id]. */
internal fun externalRentalEditLoad(id: String, api: ApiClient): suspend () -> ExtRentalEditLoad = {
    val models = api.models()
    ExtRentalEditLoad(models, loadCounterparts(api).counterparts.filter { !it.archived }, ExtRentalForm.of(loadExtRental(api, id), models.firstOrNull()?.id))
}

/** Centres [content] on the screen. */
@Composable
private fun Center(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { content() }
}

/** A scrolling form under [title] and [subtitle], with its error and a save button at the foot. */
@Composable
private fun EntityFormShell(
    title: String,
    subtitle: String,
    onBack: () -> Unit,
    onSave: () -> Unit,
    saving: Boolean,
    error: String?,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        PushHeader(subtitle, title, onBack)
        content()
        error?.let { ErrorText(it) }
        Button(onClick = onSave, enabled = !saving) { Text(t("Salva")) }
    }
}

/** The fields of the form, in the own-fleet / colleague layout. */
@Composable
private fun ExtRentalFormFields(form: ExtRentalForm, onChange: (ExtRentalForm) -> Unit, models: List<RentalModel>, counterparts: List<Counterpart>) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        ExtRentalEditFields(form, counterparts, models, onChange)
    }
}
