/*
 * The contract terms sheet opened from the Profile: it loads the terms with fetchContractTerms,
 * shows each one in a field (empty when unset) and saves them all with saveContractTerms, whose
 * message, saved or failed, shows above the button.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import it.selvitro.core.design.v2.NccButton
import it.selvitro.core.design.v2.NccButtonStyle
import it.selvitro.rental.RentalAppGraph
import it.selvitro.rental.data.ContractTerms
import it.selvitro.rental.data.FleetLogic
import it.selvitro.rental.data.Money
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.t
import it.selvitro.rental.data.userMessage
import kotlinx.coroutines.launch

/**
 * Keeps the form as a map from term name to field text. A keyed effect fills the map from the
 * fetched terms, each field edit swaps in a new map, and the save button turns the map back into
 * ContractTerms through termsOf. After a failed load, the retry clears the error and bumps tries,
 * which restarts the effect. message and busy are held as plain state objects rather than
 * delegated variables, so they can be handed to saveContractTerms to write.
 */
@Composable
fun ContractTermsSheet(onDismiss: () -> Unit) {
    val api = RentalAppGraph.api
    val scope = rememberCoroutineScope()
    // The field texts by ContractTerms name; null until the terms arrive.
    var texts by remember { mutableStateOf<Map<String, String>?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    var tries by remember { mutableIntStateOf(0) }
    val message = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }

    // Keyed on tries, so the effect runs on first composition and again after each retry; a
    // success does not clear loadError itself, because the retry handler already did.
    LaunchedEffect(tries) {
        attempt { fetchContractTerms(api) }
            .onSuccess { texts = termTexts(it.terms ?: ContractTerms()) }
            .onFailure { loadError = it.userMessage() }
    }

    SheetFrame(t("Condizioni del contratto"), onDismiss) {
        val current = texts
        val error = loadError
        // The error branch is checked first, so a failed load shows LoadError rather than the
        // spinner or the fields.
        when {
            error != null -> LoadError(error) { loadError = null; tries++ }
            current == null -> Loading()
            else -> {
                // Each edit builds a new map from this composition's snapshot plus the changed
                // key; for example, typing "5" into refuelFee gives current with refuelFee mapped
                // to "5", and the new map makes the sheet recompose.
                termFields.forEach { (key, label) ->
                    val edit = { v: String -> texts = current + (key to v) }
                    // fuelPolicy gets a picker over fuelPolicies and extraText a taller free-text
                    // box. Every other key gets a decimal keyboard, including kmIncludedPerDay,
                    // which termsOf parses as a whole number.
                    when (key) {
                        "fuelPolicy" -> PickerRow(t(label), fuelPolicies.map { it to FleetLogic.fuelTitle(it) }, current[key].orEmpty(), edit, "terms-$key")
                        "extraText" -> FieldBox(t(label), current[key].orEmpty(), edit, minHeight = 96, tag = "terms-$key")
                        else -> FieldBox(t(label), current[key].orEmpty(), edit, keyboardType = KeyboardType.Decimal, tag = "terms-$key")
                    }
                }
                message.value?.let { Txt(it, 14, FontWeight.Medium, modifier = Modifier.testTag("terms-message")) }
                NccButton(
                    t("Salva"), NccButtonStyle.Navy,
                    modifier = Modifier.testTag("terms-save"), enabled = !busy.value, loading = busy.value,
                ) {
                    // Setting busy before the coroutine starts disables the button at once, so a
                    // second tap cannot start another save; clearing message hides the previous
                    // result.
                    busy.value = true; message.value = null
                    // termsOf(current) is evaluated at the tap, so edits made while the save runs
                    // are not sent in this request.
                    scope.launch { saveContractTerms(api, termsOf(current), message, busy) }
                }
            }
        }
    }
}

/** The terms' names and field labels, in ContractTerms' order. */
private val termFields = listOf(
    "securityDeposit" to "Deposito cauzionale (€)",
    "excessAmount" to "Franchigia (€)",
    "kmIncludedPerDay" to "Km inclusi al giorno",
    "kmExtraFee" to "Km extra (€ al km)",
    "fuelPolicy" to "Carburante",
    "lateFeePerHour" to "Ritardo (€ all'ora)",
    "refuelFee" to "Rifornimento (€)",
    "cleaningFee" to "Pulizia (€)",
    "lostKeyFee" to "Chiave persa (€)",
    "extraText" to "Altre condizioni",
)

/** The fuel policies FleetLogic.fuelTitle names. */
private val fuelPolicies = listOf("same_level", "full_to_full", "none")

/**
 * Money terms go through Money.field; the whole-number and text terms become an empty string when
 * unset, matching the rule in termsOf that an empty field leaves its term unset.
 */
private fun termTexts(terms: ContractTerms) = mapOf(
    "securityDeposit" to Money.field(terms.securityDeposit),
    "excessAmount" to Money.field(terms.excessAmount),
    "kmIncludedPerDay" to (terms.kmIncludedPerDay?.toString() ?: ""),
    "kmExtraFee" to Money.field(terms.kmExtraFee),
    "fuelPolicy" to (terms.fuelPolicy ?: ""),
    "lateFeePerHour" to Money.field(terms.lateFeePerHour),
    "refuelFee" to Money.field(terms.refuelFee),
    "cleaningFee" to Money.field(terms.cleaningFee),
    "lostKeyFee" to Money.field(terms.lostKeyFee),
    "extraText" to (terms.extraText ?: ""),
)

/** An empty field leaves its term unset. */
private fun termsOf(texts: Map<String, String>) = ContractTerms(
    securityDeposit = texts.money("securityDeposit"),
    excessAmount = texts.money("excessAmount"),
    kmIncludedPerDay = texts["kmIncludedPerDay"]?.trim()?.toIntOrNull(),
    kmExtraFee = texts.money("kmExtraFee"),
    fuelPolicy = texts["fuelPolicy"]?.ifEmpty { null },
    lateFeePerHour = texts.money("lateFeePerHour"),
    refuelFee = texts.money("refuelFee"),
    cleaningFee = texts.money("cleaningFee"),
    lostKeyFee = texts.money("lostKeyFee"),
    extraText = texts["extraText"]?.trim()?.ifEmpty { null },
)

/**
 * A missing key yields null without calling Money.parse; otherwise the parsed value is used as it
 * comes back.
 */
private fun Map<String, String>.money(key: String) = this[key]?.let { Money.parse(it) }
