/*
 * Shows a list of external counterparts, split into suppliers and operators, with a separate
 * section for archived ones that can be restored. The screen stays on a loading or error view
 * until data holds a response, and refresh fills it through the data and loadError setters.
 * Picking a row or an add button stores the kind and the counterpart in sheet, which opens the
 * edit sheet below the list. Saving there, or restoring an archived row, closes or updates and
 * then calls refresh again.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Business
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.v2.NccButton
import it.selvitro.core.design.v2.NccButtonStyle
import it.selvitro.core.design.v2.NccGroup
import it.selvitro.core.design.v2.NccLeading
import it.selvitro.core.design.v2.NccListRow
import it.selvitro.core.design.v2.NccNotice
import it.selvitro.core.design.v2.NccNoticeTone
import it.selvitro.core.design.v2.NccSectionTitle
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.Counterpart
import it.selvitro.rental.data.CounterpartsResponse
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.t
import it.selvitro.rental.data.userMessage
import kotlinx.coroutines.launch

/**
 * client serves every request on this screen; goldEnabled is only passed on to the edit sheet.
 */
@Composable
fun CounterpartsScreen(client: ApiClient, goldEnabled: Boolean = false) {
    // Load state, so errors surface with a retry instead of hiding behind Loading.
    val dataState = remember { mutableStateOf<CounterpartsResponse?>(null) }
    var data by dataState
    // Read only while data is null, so a failed refresh after an earlier success keeps the old
    // list on screen.
    val errorState = remember { mutableStateOf<String?>(null) }
    var loadError by errorState
    // Kind and counterpart of the open edit sheet; a null counterpart adds a new one.
    var sheet by remember { mutableStateOf<Pair<String, Counterpart?>?>(null) }
    // Coroutines launched here are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()

    // The same setter pair is reused after a save and after a restore, so every reload updates
    // state the same way.
    val onRetry: () -> Unit = { scope.launch { refresh(client, { data = it }, { loadError = it }) } }
    // The first load, once the screen shows.
    LaunchedEffect(Unit) { refresh(client, { data = it }, { loadError = it }) }

    LazyColumn(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        item {
            CounterpartsContent(dataState, errorState, onRetry, { c -> scope.launch { restoreCounterpartAndReload(client, c, dataState, errorState) } }) { kind, c -> sheet = kind to c }
        }
    }

    (sheet?.first)?.let { initialKind ->
        CounterpartSheet(
        kind = initialKind, counterpart = sheet?.second,
        onClose = { sheet = null }, onDone = { sheet = null; scope.launch { refresh(client, { data = it }, { loadError = it }) } },
        )
    }
}

/**
 * Suppliers and colleagues in their sections with an add button each, then the archived ones with
 * their restore button. A row or an add button hands its kind and counterpart (null to add) to
 * [onSelect].
 */
@Composable
internal fun CounterpartsContent(
    dataState: MutableState<CounterpartsResponse?>,
    errorState: MutableState<String?>,
    onRetry: () -> Unit,
    onRestore: (Counterpart) -> Unit,
    onSelect: (String, Counterpart?) -> Unit,
) {
    val data by dataState
    val loadError by errorState
    // Copied to a local so the else branch can use it as non-null, which the delegated var
    // does not allow.
    val d = data
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        when {
            // The error check must come before the Loading case; the ?: "" only satisfies
            // the type, because loadError cannot be smart cast here.
            d == null && loadError != null -> LoadError(loadError ?: "", onRetry)
            d == null -> Loading()
            else -> {
                // When not ready, the add buttons are disabled, but existing rows can
                // still open the sheet.
                if (!d.ready) NccNotice(NccNoticeTone.Amber, t("La contabilità esterna sarà attiva a breve."))
                listOf(
                    Triple("supplier", t("Fornitori"), t("Aggiungi un fornitore")),
                    Triple("operator", t("Colleghi"), t("Aggiungi un collega")),
                ).forEach { (kind, label, addLabel) ->
                    val sub = if (kind == "supplier") t("Hotel, agenzie e chi ti manda i clienti.") else t("Chi ti dà un mezzo quando i tuoi sono finiti.")
                    NccSectionTitle(label)
                    Txt(sub, 14, color = BkColor.muted)
                    // Only active rows of this kind are listed here, so a supplier with
                    // archived = false lands under the first section. Archived rows of any
                    // kind appear only in the section below.
                    val list = d.counterparts.filter { it.kind == kind && !it.archived }
                    // An empty kind shows only its title, its hint and its add button.
                    if (list.isNotEmpty()) {
                        NccGroup {
                            // The subtitle joins contact and phone with " · ", so contact
                            // X and phone Y give "X · Y". With both null the result is
                            // empty, which becomes null, so no subtitle is shown.
                            list.forEach { c ->
                                NccListRow(
                                    leading = NccLeading.Avatar(c.name),
                                    title = c.name,
                                    subtitle = listOfNotNull(c.contact, c.phone).joinToString(" · ").ifEmpty { null },
                                    showChevron = true,
                                    onClick = { onSelect(kind, c) },
                                )
                            }
                        }
                    }
                    // A null counterpart opens the sheet in add mode; the tag depends on
                    // the kind, for example "cp-add-supplier".
                    NccButton(addLabel, icon = Icons.Filled.Add, style = NccButtonStyle.Outline, enabled = d.ready, modifier = Modifier.testTag("cp-add-$kind"), onClick = { onSelect(kind, null) })
                }
                // Suppliers and operators are mixed here, and isSupplier picks each row's
                // label.
                val archivedRows = d.counterparts.filter { it.archived }
                if (archivedRows.isNotEmpty()) {
                    NccSectionTitle(t("Archiviati"))
                    NccGroup {
                        // Restore goes through onRestore, which restores the row and then
                        // reloads the list.
                        archivedRows.forEach { c ->
                            NccListRow(
                                leading = NccLeading.BareIcon(Icons.Filled.Business, BkColor.faint),
                                title = c.name,
                                subtitle = t(if (c.isSupplier) "Fornitore" else "Collega"),
                                trailing = {
                                    TextButton(onClick = { onRestore(c) }, modifier = Modifier.testTag("cp-restore-${c.id}"), content = ComposableSingletonsExternal.restoreLabel)
                                },
                            )
                        }
                    }
                }
            }
        }
    }
}

/** Loads the list and hands the result to [setData], or its message to [setError]. */
private suspend fun refresh(client: ApiClient, setData: (CounterpartsResponse) -> Unit, setError: (String?) -> Unit) {
    attempt { loadCounterparts(client) }
        .onSuccess { setData(it); setError(null) }
        .onFailure { setError(it.userMessage()) }
}
