/*
 * Holds the onboarding answers as one immutable value, with step marking the current screen.
 * problems checks only that step's fields and returns messages, so an empty list means nothing was
 * found. payload converts the whole form at once, trimming text, lowercasing email and turning
 * chosen kinds and documents into their raw and admin strings.
 */
package it.selvitro.rental.ui

import it.selvitro.rental.data.OnboardingPayload
import it.selvitro.rental.data.VehicleKind
import it.selvitro.rental.data.t

/** Form di onboarding + validazione per-step. */
data class OnboardingForm(
    val step: Int = 0,
    // Account
    val firstName: String = "",
    val lastName: String = "",
    val businessName: String = "",
    val vatNumber: String = "",
    val city: String = "",
    val phone: String = "",
    val email: String = "",
    val password: String = "",
    // Flotta
    val kinds: Set<VehicleKind> = emptySet(),
    // Ritiro
    val address: String = "",
    val hours: String = "",
    // Documenti
    val documents: Set<OnboardingDocument> = emptySet(),
    // Termini
    val termsAccepted: Boolean = false,
) {
    fun problems(): List<String> {
        val out = mutableListOf<String>()
        when (step) {
            0 -> {
                if (firstName.isBlank() || lastName.isBlank()) out += t("Nome e cognome sono obbligatori.")
                if (businessName.isBlank()) out += t("Il nome dell'attività è obbligatorio.")
                if (vatNumber.isBlank()) out += t("La partita IVA è obbligatoria.")
                if (!email.trim().matches("^[^\\s@]+@[^\\s@]+\\.[^\\s@]{2,}$".toRegex())) {
                    out += t("Email non valida.")
                }
                // Length counts every character, spaces included, since password is never trimmed.
                if (password.length < 8) out += t("La password deve avere almeno 8 caratteri.")
            }
            1 -> if (kinds.isEmpty()) out += t("Scegli almeno un tipo di mezzo.")
            2 -> if (address.isBlank()) out += t("Indica la sede di ritiro dei mezzi.")
            // Step 3 and any other value add nothing, so they always yield an empty list.
            4 -> if (!termsAccepted) out += t("Accetta Termini e Privacy per continuare.")
        }
        return out
    }

    fun payload(): OnboardingPayload = OnboardingPayload(
        account = OnboardingPayload.AccountPart(
            email = email.trim().lowercase(),
            password = password,
            firstName = firstName.trim(),
            lastName = lastName.trim(),
            phone = phone.trim().ifEmpty { null },
        ),
        company = OnboardingPayload.Company(
            businessName = businessName.trim(),
            vatNumber = vatNumber.trim(),
            city = city.trim().ifEmpty { null },
        ),
        vehicleKinds = VehicleKind.entries.filter { it in kinds }.map { it.raw },
        pickup = OnboardingPayload.Pickup(
            address = address.trim(),
            hours = hours.trim().ifEmpty { null },
        ),
        documents = OnboardingDocument.entries.filter { it in documents }.map { it.admin },
        termsAccepted = termsAccepted,
    )
}
