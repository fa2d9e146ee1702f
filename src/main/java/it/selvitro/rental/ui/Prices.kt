/*
 * The seasonal prices of a model: one card per season with its name, dates and the nets of the
 * price bands (1, 3 and 7 days, and the half day when the model has it). Saving checks every season
 * with SeasonForm.problem and the list with SeasonForm.overlap before anything is sent.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.v2.NccButton
import it.selvitro.core.design.v2.NccButtonStyle
import it.selvitro.core.design.v2.NccCard
import it.selvitro.core.design.v2.NccNotice
import it.selvitro.core.design.v2.NccNoticeTone
import it.selvitro.core.design.v2.NccPage
import it.selvitro.rental.RentalAppGraph
import it.selvitro.rental.data.Dates
import it.selvitro.rental.data.RentalModel
import it.selvitro.rental.data.SeasonForm
import it.selvitro.rental.data.TierBand
import it.selvitro.rental.data.t
import it.selvitro.rental.data.tf
import kotlinx.coroutines.launch

/** Edits the seasons of [model]; a save that leaves the model active goes back through [onBack]. */
@Composable
internal fun PricesEditor(model: RentalModel, onSaved: (RentalModel) -> Unit, onBack: () -> Unit) {
    val api = RentalAppGraph.api
    val scope = rememberCoroutineScope()
    // Keyed on model.id, so opening another model rebuilds the editable list from its seasons,
    // while a new instance of the same model keeps the edits in progress.
    val seasons = remember(model.id) { mutableStateOf(model.seasons.map { SeasonForm.of(it) }) }
    // Text for the amber notice below the buttons; each save clears it before it starts.
    val outcome = remember { mutableStateOf<String?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    // Rebuilds the whole list and applies change only to the season whose key matches, so the
    // order stays the same and other seasons keep their values; an unknown key leaves every entry
    // unchanged.
    fun edit(key: String, change: SeasonForm.() -> SeasonForm) {
        seasons.value = seasons.value.map { if (it.key == key) it.change() else it }
    }

    NccPage(header = { PushHeader(t("Prezzi per stagione"), model.name, onBack) }) {
        // The index i only feeds the test tags, while item uses s.key, so Compose tracks cards by
        // key. Removing the first of three seasons renames the remaining cards' tags from season-1
        // and season-2 to season-0 and season-1.
        seasons.value.forEachIndexed { i, s ->
            item(key = s.key) {
                NccCard(modifier = Modifier.testTag("season-$i")) {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // weight(1f) lets the title take the free width and pushes the remove
                            // button to the end; a blank name shows the placeholder title.
                            Txt(s.name.ifBlank { t("Nuova stagione") }, 17, FontWeight.Bold, modifier = Modifier.weight(1f))
                            // Removal only filters the local list by key, so nothing changes on
                            // the server until a save.
                            IconButton(
                                onClick = { seasons.value = seasons.value.filter { it.key != s.key } },
                                modifier = Modifier.testTag("season-remove-$i"),
                            ) { ComposableSingletonsFleet.removeSeasonIcon() }
                        }
                        // Every field routes through edit with this card's key, so typing never
                        // touches another season.
                        FieldBox(t("Nome della stagione"), s.name, { v -> edit(s.key) { copy(name = v) } }, tag = "season-name-$i")
                        DateRow(t("Dal"), s.from, onChange = { v -> edit(s.key) { copy(from = v) } }, testTag = "season-from-$i")
                        DateRow(t("Al"), s.to, onChange = { v -> edit(s.key) { copy(to = v) } }, testTag = "season-to-$i")
                        // One field per TierBand, stored in nets under band.minDays. Typing "40"
                        // in the 3-day field adds 3 to "40" and replaces any earlier value for 3;
                        // a band with no entry shows an empty field.
                        TierBand.entries.forEach { band ->
                            FieldBox(
                                if (band == TierBand.One) t("Netto di 1 giorno (€)") else tf("Netto al giorno da %d giorni (€)", band.minDays),
                                s.nets[band.minDays].orEmpty(),
                                { v -> edit(s.key) { copy(nets = nets + (band.minDays to v)) } },
                                keyboardType = KeyboardType.Decimal, tag = "season-net-${band.minDays}-$i",
                            )
                        }
                        // The half-day field appears only for models with half days, and problem
                        // receives the same flag when saving.
                        if (model.halfDayEnabled) {
                            FieldBox(
                                t("Netto della mezza giornata (€)"), s.halfDay, { v -> edit(s.key) { copy(halfDay = v) } },
                                keyboardType = KeyboardType.Decimal, tag = "season-half-day-$i",
                            )
                        }
                    }
                }
            }
        }
        // This item comes after every season card, so the add and save controls stay at the end of
        // the list.
        item {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // A new season starts with an empty name and runs from today to 30 days later.
                NccButton(
                    t("Aggiungi stagione"), NccButtonStyle.Outline, Icons.Filled.Add,
                    modifier = Modifier.testTag("season-add"),
                    onClick = {
                        val today = Dates.today()
                        seasons.value = seasons.value + SeasonForm(name = "", from = today, to = Dates.adding(30, today))
                    },
                )
                // Shown only while outcome holds text.
                outcome.value?.let { NccNotice(NccNoticeTone.Amber, it, modifier = Modifier.testTag("prices-outcome")) }
                error.value?.let { ErrorText(it, "prices-error") }
                // Disabled while saving, so a second tap can't start another save during the
                // first.
                NccButton(
                    t("Salva prezzi"), NccButtonStyle.Navy,
                    modifier = Modifier.testTag("prices-save"), loading = saving.value, enabled = !saving.value,
                    onClick = {
                        // Each season's own check first, then the seasons against each other.
                        error.value = seasons.value.firstNotNullOfOrNull { it.problem(model.halfDayEnabled) }
                            ?: SeasonForm.overlap(seasons.value)
                        if (error.value == null) {
                            // outcome is cleared and saving set before the coroutine starts, so
                            // the spinner shows at once.
                            outcome.value = null
                            saving.value = true
                            // savePrices gets the state holders themselves, so whatever it writes
                            // into them shows on this screen.
                            scope.launch { savePrices(api, model, seasons, onSaved, onBack, outcome, error, saving) }
                        }
                    },
                )
            }
        }
    }
}
