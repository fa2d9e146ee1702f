/*
 * Draws the business-details step of an onboarding form as a column of text fields. No state is
 * kept here: each edit passes update a copy of the given OnboardingForm with one property changed,
 * and the field shows the new text only after the caller recomposes with it.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import it.selvitro.rental.data.t

@Composable
internal fun Activity(form: OnboardingForm, update: (OnboardingForm) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Title(t("La tua attività"), t("I dati con cui SelviTro ti verifica e ti paga."))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Both name fields carry weight 1f, so they split the row's width equally around the
            // 10dp gap.
            FieldBox(t("Nome"), form.firstName, { update(form.copy(firstName = it)) }, modifier = Modifier.weight(1f), tag = "onb-first", capitalization = KeyboardCapitalization.Words)
            FieldBox(t("Cognome"), form.lastName, { update(form.copy(lastName = it)) }, modifier = Modifier.weight(1f), tag = "onb-last", capitalization = KeyboardCapitalization.Words)
        }
        FieldBox(t("Nome attività"), form.businessName, { update(form.copy(businessName = it)) }, tag = "onb-business", capitalization = KeyboardCapitalization.Words)
        // Characters capitalization asks the keyboard for capitals on every letter, unlike the
        // Words setting on the name and city fields.
        FieldBox(t("Partita IVA"), form.vatNumber, { update(form.copy(vatNumber = it)) }, tag = "onb-vat", capitalization = KeyboardCapitalization.Characters)
        FieldBox(t("Città"), form.city, { update(form.copy(city = it)) }, tag = "onb-city", capitalization = KeyboardCapitalization.Words)
        FieldBox(t("Telefono"), form.phone, { update(form.copy(phone = it)) }, tag = "onb-phone", keyboardType = KeyboardType.Phone)
        FieldBox(t("Email"), form.email, { update(form.copy(email = it)) }, tag = "onb-email", keyboardType = KeyboardType.Email)
        // Nothing in this function checks the eight-character minimum that the label states.
        FieldBox(t("Password (almeno 8 caratteri)"), form.password, { update(form.copy(password = it)) }, tag = "onb-password", masked = true)
    }
}
