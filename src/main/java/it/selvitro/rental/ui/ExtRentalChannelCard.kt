/*
 * Renders the rental form's choice between a direct customer and one sent by a supplier, and
 * provides helpers that each change one text field. The form is never changed in place: every edit
 * builds a copy with one or two fields replaced and passes it to onFormChange, so the caller holds
 * the state and redraws.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.rental.data.Counterpart
import it.selvitro.rental.data.ExtRentalForm
import it.selvitro.rental.data.t

/**
 * Block "chi ti ha mandato il cliente": toggle Diretto / tramite fornitore.
 * Se tramite fornitore: picker dei counterparts + data di scadenza del pagamento.
 */
@Composable
internal fun ColumnScope.ExtRentalChannelCard(
    form: ExtRentalForm,
    counterparts: List<Counterpart>,
    onFormChange: (ExtRentalForm) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        FieldLabel(t("Chi ti ha mandato il cliente"))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Switching to direct only clears viaSupplier. The supplier and due date stay in the
            // form, so switching back restores them.
            ChoiceChip(t("Diretto"), !form.viaSupplier, Modifier.weight(1f)) {
                onFormChange(form.copy(viaSupplier = false))
            }
            ChoiceChip(t("Fornitore"), form.viaSupplier, Modifier.weight(1f), testTag = "ext-via-supplier") {
                // A supplier already chosen is kept. Otherwise the first counterpart is chosen,
                // and if the list is empty supplierId stays null.
                onFormChange(form.copy(
                    viaSupplier = true,
                    supplierId = form.supplierId ?: counterparts.firstOrNull()?.id,
                ))
            }
        }
        if (form.viaSupplier) {
            if (counterparts.isEmpty()) {
                // With no counterparts this hint replaces the picker, but the due-date row below
                // still appears.
                Txt(t("Aggiungi prima un fornitore in «Fornitori e colleghi»."), size = 14, color = BkColor.muted)
            } else {
                PickerRow(
                    label = t("Fornitore"),
                    options = counterparts.map { it.id to it.name },
                    selected = (form.supplierId ?: ""),
                    onSelect = { onFormChange(form.copy(supplierId = it)) },
                    testTag = "ext-supplier",
                )
            }
            // Until a due date is picked, the row shows returnDay. That date is only displayed and
            // is not written into supplierDueDate.
            DateRow(
                label = t("Scadenza del pagamento"),
                value = form.supplierDueDate ?: form.returnDay,
                onChange = { onFormChange(form.copy(supplierDueDate = it)) },
            )
        }
    }
}

/**
 * Each helper copies the form with just its own field set to v and hands the copy to onFormChange.
 */
internal fun setGuestName(onFormChange: (ExtRentalForm) -> Unit, form: ExtRentalForm, v: String) {
    onFormChange(form.copy(guestName = v))
}
internal fun setGuestPhone(onFormChange: (ExtRentalForm) -> Unit, form: ExtRentalForm, v: String) {
    onFormChange(form.copy(guestPhone = v))
}
internal fun setGuestEmail(onFormChange: (ExtRentalForm) -> Unit, form: ExtRentalForm, v: String) {
    onFormChange(form.copy(guestEmail = v))
}
internal fun setNotes(onFormChange: (ExtRentalForm) -> Unit, form: ExtRentalForm, v: String) {
    onFormChange(form.copy(notes = v))
}
internal fun setDeliveryAddress(onFormChange: (ExtRentalForm) -> Unit, form: ExtRentalForm, v: String) {
    onFormChange(form.copy(deliveryAddress = v))
}
private fun updateInternalNotes(onFormChange: (ExtRentalForm) -> Unit, form: ExtRentalForm, v: String) {
    onFormChange(form.copy(notes = v))
}
/** A pickup after the return moves the return to the same day. */
internal fun setPickupDay(onFormChange: (ExtRentalForm) -> Unit, form: ExtRentalForm, v: String) {
    onFormChange(form.copy(pickupDay = v, returnDay = if (form.returnDay < v) v else form.returnDay))
}
internal fun setPickupTime(onFormChange: (ExtRentalForm) -> Unit, form: ExtRentalForm, v: String) {
    onFormChange(form.copy(pickupTime = v))
}
internal fun setReturnDay(onFormChange: (ExtRentalForm) -> Unit, form: ExtRentalForm, v: String) {
    onFormChange(form.copy(returnDay = v))
}
internal fun setReturnTime(onFormChange: (ExtRentalForm) -> Unit, form: ExtRentalForm, v: String) {
    onFormChange(form.copy(returnTime = v))
}
internal fun setPrice(onFormChange: (ExtRentalForm) -> Unit, form: ExtRentalForm, v: String) {
    onFormChange(form.copy(price = v))
}
internal fun setBalance(onFormChange: (ExtRentalForm) -> Unit, form: ExtRentalForm, v: String) {
    onFormChange(form.copy(balance = v))
}
