/*
 * Builds the screen for creating or editing an external rental, whose fields are
 * ExtRentalEditContent's, plus a dialog for choosing who gets paid that the screen does not use.
 * On entry it loads the rental models and the active counterparts, then starts either a
 * blank form or one filled from the existing rental. Every field edit replaces the whole form
 * state with a modified copy. Saving goes through saveExtRentalForm, which receives the
 * form, error, saving and overbooking state holders rather than their values. A non-null
 * overbooking value opens a dialog that can rerun that save with the force flag set.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.v2.NccPage
import it.selvitro.rental.RentalAppGraph
import it.selvitro.rental.data.ApiError
import it.selvitro.rental.data.Counterpart
import it.selvitro.rental.data.ExtLogic
import it.selvitro.rental.data.ExtRental
import it.selvitro.rental.data.ExtRentalForm
import it.selvitro.rental.data.RentalModel
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.t
import it.selvitro.rental.data.userMessage

/**
 * Shows a loading card until the form exists, then the editable fields, and shows the overbooking
 * dialog whenever that state is set. The id is null for a new rental.
 */
@Composable
internal fun ExtRentalEditScreen(id: String?, onBack: () -> Unit, onSaved: (ExtRental) -> Unit) {
    val api = RentalAppGraph.api
    val scope = rememberCoroutineScope()
    var models by remember { mutableStateOf<List<RentalModel>>(emptyList()) }
    var counterparts by remember { mutableStateOf<List<Counterpart>>(emptyList()) }
    // The MutableState holders are kept as values next to the delegated vars because the save
    // routine takes the holders themselves. A null form means it is still loading.
    val formState: MutableState<ExtRentalForm?> = remember { mutableStateOf<ExtRentalForm?>(null) }
    var form by formState
    val errorState: MutableState<String?> = remember { mutableStateOf<String?>(null) }
    var error by errorState
    val savingState: MutableState<Boolean> = remember { mutableStateOf(false) }
    var saving by savingState
    val overbookingState: MutableState<ApiError.Overbooking?> = remember { mutableStateOf<ApiError.Overbooking?>(null) }
    var overbooking by overbookingState

    // Keyed on id, so the loading reruns only when a different rental is opened. Failures of the
    // two list calls become empty lists silently. Only a failed rental fetch sets a message.
    LaunchedEffect(id) {
        models = attempt { api.models() }.getOrNull() ?: emptyList()
        // Archived entries are also filtered out here, so the list keeps only entries whose
        // archived flag is false, whatever the call returns.
        counterparts = attempt { loadCounterparts(api) }.getOrNull()?.counterparts.orEmpty().filter { !it.archived }
        // The first model's id is passed as the default model. With no models it is null.
        if (id == null) form = ExtRentalForm.of(null, models.firstOrNull()?.id)
        else attempt { loadExtRental(api, id) }.onSuccess { form = ExtRentalForm.of(it, models.firstOrNull()?.id) }.onFailure { error = it.userMessage() }
    }

    // Recomputed on each recomposition. The two lists are disjoint and together hold every active
    // counterpart.
    val suppliers = counterparts.filter { it.isSupplier }
    val others = counterparts.filter { !it.isSupplier }

    NccPage(
        header = { PushHeader(if (id == null) t("Nuovo noleggio esterno") else t("Modifica il noleggio"), t("Noleggio esterno"), onBack) }
    ) {
        item {
            // Until the form exists the content shows the load error or the spinner. Own-fleet
            // rentals pick a model, colleague rentals one of the others, and a supplier can be the
            // channel.
            ExtRentalEditContent(formState, errorState, scope, id, api, onSaved, others, models, suppliers, overbookingState, savingState)
        }
    }

    // Shown whenever overbooking is non-null. Confirm clears it first and then reruns the save
    // with force set to true. Dismissing or choosing to change the date only clears it and leaves
    // the form unchanged.
    overbooking?.let { ob ->
        AlertDialog(
            onDismissRequest = { overbooking = null },
            modifier = Modifier.testTag("ext-overbooking"),
            title = ComposableSingletonsExternal.overbookingTitle,
            text = { Txt(ExtLogic.overbookingText(ob.available, ob.quantity), 15) },
            confirmButton = {
                TextButton(onClick = { overbooking = null; saveExtRentalForm(scope, formState, errorState, savingState, id, api, onSaved, overbookingState, true) }, modifier = Modifier.testTag("ext-overbooking-force"), content = ComposableSingletonsExternal.saveAnywayLabel)
            },
            dismissButton = { TextButton(onClick = { overbooking = null }, modifier = Modifier.testTag("ext-overbooking-change"), content = ComposableSingletonsExternal.changeDatesLabel) },
            containerColor = BkColor.card
        )
    }
}

/**
 * Renders the current counterpart as a tappable field and opens a dialog with two sections to pick
 * another. A pick reports the id through onChange and closes the dialog.
 */
@Composable
private fun ExtCounterpartPicker(suppliers: List<Counterpart>, others: List<Counterpart>, selected: String?, onChange: (String?) -> Unit) {
    var open by remember { mutableStateOf(false) }
    // The id is looked up across both lists; with no id, or one in neither list, the placeholder
    // label shows.
    val current = selected?.let { id -> (suppliers + others).find { it.id == id } }
    val label = current?.shortLabel() ?: t("Chi paga?")
    val supplierHint = t("fornitore")
    Txt(label, 15, if (current == null) BkColor.ink3 else BkColor.ink, modifier = Modifier.fillMaxWidth().background(BkColor.card2, RoundedCornerShape(12.dp)).border(1.dp, BkColor.line, RoundedCornerShape(12.dp)).clickable { open = true }.testTag(TestTags.External.CounterpartMenu).padding(16.dp))
    // The supplier note appears only when the resolved counterpart is a supplier.
    if (current?.isSupplier == true) {
        Txt(
            t("Fornitore: per i noleggi esterni non serve dettagliare il costo. Il costo resta nel libretto del modello."),
            12, BkColor.ink3
        )
    }
    // Picker "category-aware modal": 2 sezioni con header mono
    if (open) {
        AlertDialog(
            onDismissRequest = { open = false },
            // Contenuto del picker con bordo nero + drop shadow dura
            modifier = Modifier.neobrutalistBox(),
            title = { H2(t("A chi spetta la grana"), 19) },
            text = {
                LazyColumn(Modifier.fillMaxWidth()) {
                    if (suppliers.isNotEmpty()) {
                        // The section title comes from the first supplier's category and is used
                        // for the whole section.
                        item { GModalSectionHeader(suppliers.first().category.display()) }
                        // Keying rows by id keeps them stable across recompositions. Only supplier
                        // rows get the hint badge.
                        items(suppliers, key = { it.id }) { c -> ExtCpRow(c, supplierHint) { onChange(c.id); open = false } }
                    }
                    if (others.isNotEmpty()) {
                        item { GModalSectionHeader(ExtLogic.COUNTERPART_OTHERS_LABEL) }
                        items(others, key = { it.id }) { c -> ExtCpRow(c, null) { onChange(c.id); open = false } }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { open = false }) { Txt(t("Chiudi"), 15, BkColor.ink2) } },
            containerColor = BkColor.card
        )
    }
}

/**
 * One selectable row with the short label, an optional uppercase badge when hint is non-empty, and
 * a meta line under them.
 */
@Composable
private fun ExtCpRow(c: Counterpart, hint: String?, onClick: () -> Unit) {
    Column(
        Modifier.fillMaxWidth().clickable(onClick = onClick).border(2.dp, BkColor.border).padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Txt(c.shortLabel(), 16, BkColor.ink, b = true, modifier = Modifier.weight(1f))
            if (!hint.isNullOrEmpty()) {
                Box(
                    Modifier.background(BkColor.bg, RoundedCornerShape(4.dp)).padding(horizontal = 6.dp, vertical = 2.dp),
                    contentAlignment = Alignment.Center
                ) { Txt(hint.uppercase(), 10, BkColor.ink3, mono = true, b = true) }
            }
        }
        // listOfNotNull drops a missing contact or phone, so category "A", no contact and phone
        // "123" give "A · 123". The line is skipped when the joined text is empty.
        val meta = listOfNotNull(c.category.display(), c.contact, c.phone).joinToString(" · ")
        if (meta.isNotEmpty()) Txt(meta, 12, BkColor.ink3)
    }
}

/** Text in [color]; [b] sets it bold and [mono] in a monospaced face. */
@Composable
private fun Txt(text: String, size: Int, color: Color, modifier: Modifier = Modifier, b: Boolean = false, mono: Boolean = false) {
    Text(
        text, modifier, color = color, fontSize = size.sp,
        fontWeight = if (b) FontWeight.Bold else null, fontFamily = if (mono) FontFamily.Monospace else null,
    )
}

/** A dialog title of [size] sp. */
@Composable
private fun H2(text: String, size: Int = 20) {
    Txt(text, size, FontWeight.Bold)
}

/** The header of a section of the picker. */
@Composable
private fun GModalSectionHeader(text: String) {
    Txt(text.uppercase(), 12, BkColor.ink3, Modifier.padding(vertical = 8.dp), b = true, mono = true)
}

/** The picker's framed box. */
private fun Modifier.neobrutalistBox(): Modifier = border(2.dp, BkColor.ink, RoundedCornerShape(12.dp))

/** The name a row shows. */
private fun Counterpart.shortLabel(): String = name

/** Supplier or colleague. */
private val Counterpart.category: String get() = kind

/** The label of a category. */
private fun String.display(): String = t(if (this == "supplier") "Fornitore" else "Collega")

/** The header of the section after the suppliers. */
private val ExtLogic.COUNTERPART_OTHERS_LABEL: String get() = t("Colleghi")

/** Tags of the picker. */
private object TestTags {
    object External {
        const val CounterpartMenu = "ext-counterpart-menu"
    }
}
