/*
 * Renders two onboarding steps as stateless composables that read an OnboardingForm and report
 * each edit by passing a modified copy to update. The pickup step binds the address and hours text
 * fields, and the documents step turns each OnboardingDocument entry into a toggle checked by
 * membership in form.documents. The caller must feed the updated form back in for the fields to
 * show the edits.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.v2.NccCard
import it.selvitro.rental.data.t

@Composable
internal fun Pickup(
    form: OnboardingForm,
    update: (OnboardingForm) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Title(
            t("Dove si ritirano i mezzi?"),
            t("La sede in cui il cliente ritira e riconsegna. La consegna in hotel o al porto si imposta dopo."),
        )
        // Each keystroke produces a whole new form through copy, so the other fields are carried
        // over from the current form.
        FieldBox(t("Indirizzo della sede"), form.address, { update(form.copy(address = it)) }, placeholder = t("Es. Via degli Aranci 10, Sorrento"), tag = "onb-address")
        FieldBox(t("Orari di ritiro e riconsegna"), form.hours, { update(form.copy(hours = it)) }, placeholder = t("Es. 9–19, tutti i giorni"), tag = "onb-hours")
    }
}

@Composable
internal fun Documents(
    form: OnboardingForm,
    update: (OnboardingForm) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Title(
            t("Documenti"),
            t("Indica cosa hai già: SelviTro te li chiede via email durante la verifica."),
        )
        NccCard {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Iterating entries gives one row per enum constant in declaration order, and each
                // row's test tag comes from the lowercased constant name.
                OnboardingDocument.entries.forEach { document ->
                    ToggleRow(
                        title = document.title,
                        checked = document in form.documents,
                        onChange = { checked ->
                            update(
                                form.copy(
                                    documents = if (checked) {
                                        // Plus and minus build a new documents collection instead
                                        // of changing form.documents.
                                        form.documents + document
                                    } else {
                                        form.documents - document
                                    },
                                ),
                            )
                        },
                        tag = "onb-doc-${document.name.lowercase()}",
                    )
                }
            }
        }
        NoteRow(Icons.Filled.PhotoLibrary, t("Le foto dei mezzi sono le tue, vere: le carichi dalla Flotta quando l'account è attivo."))
    }
}
