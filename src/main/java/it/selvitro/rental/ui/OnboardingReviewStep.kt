/*
 * Renders the onboarding review step as a read-only summary of the form plus a terms toggle,
 * reporting every change as a new form copy.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.v2.NccGroup
import it.selvitro.rental.data.VehicleKind
import it.selvitro.rental.data.t

@Composable
internal fun Review(form: OnboardingForm, onChange: (OnboardingForm) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Title(t("Controlla e invia"), t("SelviTro verifica i dati e ti scrive appena l'account è attivo."))
        NccGroup {
            InfoLine(t("Attività"), form.businessName)
            InfoLine(t("Partita IVA"), form.vatNumber)
            InfoLine(t("Email"), form.email)
            // Iterating entries rather than form.kinds lists chosen kinds in enum declaration
            // order; an empty selection gives an empty string.
            InfoLine(t("Mezzi"), VehicleKind.entries.filter { it in form.kinds }.joinToString(", ") { it.title })
            InfoLine(t("Sede di ritiro"), form.address)
            // Blank or whitespace-only hours leave out the row.
            if (form.hours.isNotBlank()) InfoLine(t("Orari"), form.hours)
        }
        // Review holds no state: each toggle emits a copy differing only in termsAccepted.
        ToggleRow(
            title = t("Accetto Termini e Privacy di SelviTro."),
            checked = form.termsAccepted,
            onChange = { onChange(form.copy(termsAccepted = it)) },
            weight = FontWeight.Normal,
            tag = "onb-terms",
        )
    }
}
