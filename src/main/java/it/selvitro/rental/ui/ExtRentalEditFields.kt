/*
 * Renders the edit fields of an external rental as a stateless composable. Every control reads the
 * immutable form and reports a change by passing onForm a copy with one field replaced, so the
 * caller owns the state and must pass the new form back before the screen updates. A segmented row
 * chooses between own fleet (model and quantity) and colleague (colleague, vehicle label, agreed
 * cost). The shared period and notes fields follow either mode.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.rental.data.Counterpart
import it.selvitro.rental.data.ExtLogic
import it.selvitro.rental.data.ExtRentalForm
import it.selvitro.rental.data.RentalModel
import it.selvitro.rental.data.t

/**
 * Switching to colleague mode keeps an existing colleagueId, or else preselects the first
 * counterpart; with no counterparts it stays null.
 */
@Composable
internal fun ColumnScope.ExtRentalEditFields(
    form: ExtRentalForm,
    counterparts: List<Counterpart>,
    models: List<RentalModel>,
    onForm: (ExtRentalForm) -> Unit,
) {
    // Sub-modalità: tuo parco / collega.
    SegmentedButtonRow(
        first = t("Tuo parco (1+)"),
        second = t("Collega (1)"),
        secondSelected = form.byColleague,
        onFirst = { onForm(form.copy(byColleague = false)) },
        onSecond = {
            onForm(form.copy(byColleague = true,
                colleagueId = form.colleagueId ?: counterparts.firstOrNull()?.id))
        },
        modifier = Modifier.fillMaxWidth(),
        testTagPrefix = "ext-mode",
    )

    ExtRentalModeCard(form, counterparts, models, onForm)

    // Periodo (giorni + orari); il rientro non può precedere la partenza.
    DateField(t("Dal giorno"), form.pickupDay, { d ->
        onForm(form.copy(pickupDay = d,
            returnDay = if (form.returnDay < d) d else form.returnDay)) }, keyTag = "ext-start-day")
    TimeField("Ora di partenza", form.pickupTime) { onForm(form.copy(pickupTime = it)) }
    // Only the start-day picker keeps the order. Setting the start to the 12th while the return is
    // the 10th also moves the return to the 12th. This picker writes returnDay unchecked.
    DateField(t("Al giorno"), form.returnDay, { onForm(form.copy(returnDay = it)) }, keyTag = "ext-return-day")
    TimeField("Ora di rientro", form.returnTime) { onForm(form.copy(returnTime = it)) }
    FieldBox(t("Note"), form.notes, { onForm(form.copy(notes = it)) }, minHeight = 70)
}

/**
 * The own-fleet model and quantity, or the colleague, the vehicle and the agreed cost: the part of
 * the form that follows the mode.
 */
@Composable
internal fun ExtRentalModeCard(
    form: ExtRentalForm,
    counterparts: List<Counterpart>,
    models: List<RentalModel>,
    onForm: (ExtRentalForm) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (!form.byColleague) {
            if (models.isEmpty()) {
                Txt(
                    t("Aggiungi prima un modello in Flotta."),
                    color = BkColor.muted,
                    size = 14,
                )
            } else {
                // Each pair is the model id used as the picker value and its name used as the
                // label.
                val modelKey = models.map { it.id to it.name }
                // With no model chosen, the picker shows the first model but writes nothing into
                // the form until the user picks one. remember(form) rebuilds the callback for each
                // new form, so it always copies the current form.
                PickerRow(t("Il modello"), modelKey, form.modelId ?: models.first().id,
                    remember(form) { { id: String -> onForm(form.copy(modelId = id)) } }, testTag = "ext-model")
            }
            // The choices run from 1 to 50, each paired with its own text, for example 3 to "3".
            PickerRow(t("Numero di mezzi"), (1..50).map { it to it.toString() }, form.quantity,
                remember(form) { { q: Int -> onForm(form.copy(quantity = q)) } }, testTag = "ext-quantity")
            NoteRow(Icons.Filled.Info,
                t("Questi mezzi escono dalla disponibilità di sito e app in quelle date."))
        } else {
            if (counterparts.isEmpty()) {
                Txt(
                    t("Aggiungi prima un collega in «Fornitori e colleghi»."),
                    color = BkColor.muted,
                    size = 14,
                )
            } else {
                // A null colleagueId is passed as an empty string.
                PickerRow(t("Collega"), counterparts.map { it.id to it.name },
                    form.colleagueId ?: "",
                    remember(form) { { id: String -> onForm(form.copy(colleagueId = id)) } },
                    testTag = "ext-colleague-pick")
            }
            FieldBox(
                label = t("Mezzo del collega"),
                value = form.vehicleLabel,
                onChange = remember(form) { { v: String -> onForm(form.copy(vehicleLabel = v)) } },
                placeholder = t("Es. Vespa 125 bianca")
            )
            FieldBox(
                label = t("Costo pattuito col collega"),
                value = form.colleagueCost,
                onChange = remember(form) { { v: String -> onForm(form.copy(colleagueCost = v)) } },
                keyboardType = KeyboardType.Decimal,
                tag = "ext-colleague-cost"
            )
        }
    }
}

/** Two chips side by side; [secondSelected] picks which one is on. */
@Composable
private fun SegmentedButtonRow(
    first: String,
    second: String,
    secondSelected: Boolean,
    onFirst: () -> Unit,
    onSecond: () -> Unit,
    modifier: Modifier,
    testTagPrefix: String,
) {
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        ChoiceChip(first, !secondSelected, Modifier.weight(1f), "$testTagPrefix-first", onFirst)
        ChoiceChip(second, secondSelected, Modifier.weight(1f), "$testTagPrefix-second", onSecond)
    }
}

/** A day picker whose box carries [keyTag]. */
@Composable
private fun DateField(label: String, value: String, onChange: (String) -> Unit, keyTag: String) {
    DateRow(label, value, onChange = onChange, testTag = keyTag)
}

/** A half-hour slot picker. */
@Composable
private fun TimeField(label: String, value: String, onChange: (String) -> Unit) {
    PickerRow(label, ExtLogic.timeSlots.map { it to it }, ExtLogic.slotOf(value), onChange)
}
