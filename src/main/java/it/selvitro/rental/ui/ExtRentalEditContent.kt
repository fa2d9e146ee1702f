/*
 * Renders the edit screen for an external rental as a lazy list item. The form, error, overbooking
 * and save flags all live in MutableState holders owned by the caller. Each field edit
 * passes the current form and the local onFormChange to a setter helper, which writes the result
 * back into formState, so recomposition shows the change. Saving hands those holders, rentalId and
 * client to saveExtRentalForm inside the given scope.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.v2.NccButton
import it.selvitro.core.design.v2.NccButtonStyle
import it.selvitro.core.design.v2.NccCard
import it.selvitro.core.design.v2.NccSectionTitle
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.ApiError
import it.selvitro.rental.data.Counterpart
import it.selvitro.rental.data.ExtLogic
import it.selvitro.rental.data.ExtRental
import it.selvitro.rental.data.ExtRentalForm
import it.selvitro.rental.data.RentalModel
import it.selvitro.rental.data.t
import kotlinx.coroutines.CoroutineScope

// Shows the error or a loading indicator until the form is loaded, then the editable rental form.
@Composable
internal fun LazyItemScope.ExtRentalEditContent(
  formState: MutableState<ExtRentalForm?>,
  errorState: MutableState<String?>,
  scope: CoroutineScope,
  rentalId: String?,
  client: ApiClient,
  onSaved: (ExtRental) -> Unit,
  colleagues: List<Counterpart>,
  models: List<RentalModel>,
  suppliers: List<Counterpart>,
  overbookingState: MutableState<ApiError.Overbooking?>,
  savingState: MutableState<Boolean>,
) {
  // The early return skips the whole form while currentForm yields null, and an error message
  // takes precedence over the loading indicator; errorOf is read twice, so the empty-string
  // fallback covers a second read that returns null.
  val current = currentForm(formState) ?: run {
    if (errorOf(errorState) != null) ErrorText(errorOf(errorState) ?: "")
    else Loading()
    return
  }
  // The local function exists so its reference ::onFormChange can be handed to every helper,
  // funnelling all edits through setForm into formState.
  fun onFormChange(value: ExtRentalForm) = setForm(formState, value)

  Column(
    verticalArrangement = Arrangement.spacedBy(16.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    // Both chips read the same byColleague flag with opposite selection, so exactly one is
    // selected; weight 1f splits the row width evenly between them.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
      ChoiceChip(
        title = t("Mezzo mio"),
        selected = !current.byColleague,
        modifier = Modifier.weight(1f),
        testTag = "ext-own",
        onClick = { chooseOwnRental(::onFormChange, current) },
      )
      ChoiceChip(
        title = t("Mezzo di un collega"),
        selected = current.byColleague,
        modifier = Modifier.weight(1f),
        testTag = "ext-colleague",
        onClick = { chooseColleagueRental(::onFormChange, current, colleagues) },
      )
    }
    NccCard { ExtRentalModeCard(current, colleagues, models, ::onFormChange) }
    NccCard {
      Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
        DateRow(t("Ritiro"), current.pickupDay, onChange = { setPickupDay(::onFormChange, current, it) }, testTag = "ext-pickup-day")
        // Each time slot is paired with itself, so the shown label and the chosen value are the
        // same text; the stored pickup time goes through ExtLogic.slotOf to pick the selected
        // entry.
        PickerRow(t("Ora del ritiro"), ExtLogic.timeSlots.map { it to it }, ExtLogic.slotOf(current.pickupTime), {
          setPickupTime(::onFormChange, current, it)
        })
        // Unlike the pickup row, the return day row also receives current.pickupDay as an extra
        // argument.
        DateRow(
          t("Riconsegna"),
          current.returnDay,
          current.pickupDay,
          { setReturnDay(::onFormChange, current, it) },
          "ext-return-day",
        )
        // Same slot pairing as the pickup time, applied to returnTime.
        PickerRow(t("Ora della riconsegna"), ExtLogic.timeSlots.map { it to it }, ExtLogic.slotOf(current.returnTime), {
          setReturnTime(::onFormChange, current, it)
        })
      }
    }
    FieldBox(t("Consegna (facoltativa)"), current.deliveryAddress, { setDeliveryAddress(::onFormChange, current, it) }, placeholder = t("Indirizzo o hotel"))
    // The channel card gets the same form and onFormChange as the free-text address field above,
    // alongside suppliers.
    NccCard { ExtRentalChannelCard(current, suppliers, ::onFormChange) }
    NccSectionTitle(t("Cliente"))
    FieldBox(t("Nome"), current.guestName, { setGuestName(::onFormChange, current, it) }, capitalization = KeyboardCapitalization.Words)
    FieldBox(t("Telefono"), current.guestPhone, { setGuestPhone(::onFormChange, current, it) }, keyboardType = KeyboardType.Phone)
    FieldBox(t("Email"), current.guestEmail, { setGuestEmail(::onFormChange, current, it) }, keyboardType = KeyboardType.Email)
    NccSectionTitle(t("Soldi"))
    FieldBox(t("Prezzo del noleggio (il tuo netto)"), current.price, { setPrice(::onFormChange, current, it) }, keyboardType = KeyboardType.Decimal, tag = "ext-price")
    FieldBox(t("Da incassare al ritiro"), current.balance, { setBalance(::onFormChange, current, it) }, keyboardType = KeyboardType.Decimal, tag = "ext-balance")
    FieldBox(t("Note"), current.notes, { setNotes(::onFormChange, current, it) })
    // Once the form is loaded, an error (for example one written into errorState by save) shows
    // here above the button, tagged ext-error.
    errorOf(errorState)?.let { error -> ErrorText(error, "ext-error") }
    // The button is disabled while savingState is set. A click saves with force set to false, and
    // the save also receives overbookingState and onSaved for the saved rental.
    NccButton(
      text = t("Salva il noleggio"),
      style = NccButtonStyle.Navy,
      enabled = isSaveEnabled(savingState),
      modifier = Modifier.testTag("ext-save"),
      onClick = {
        saveExtRentalForm(scope, formState, errorState, savingState, rentalId, client, onSaved, overbookingState, force = false)
      },
    )
  }
}

/** The form being edited, or null while it loads. */
internal fun currentForm(formState: MutableState<ExtRentalForm?>): ExtRentalForm? = formState.value

/** The load or save error, if any. */
private fun errorOf(errorState: MutableState<String?>): String? = errorState.value

/** Writes the edited form back. */
internal fun setForm(formState: MutableState<ExtRentalForm?>, value: ExtRentalForm) {
    formState.value = value
}

/** Save stays off while a save runs. */
internal fun isSaveEnabled(savingState: MutableState<Boolean>): Boolean = !savingState.value

/** Own fleet: the model and quantity apply again. */
internal fun chooseOwnRental(onFormChange: (ExtRentalForm) -> Unit, form: ExtRentalForm) {
    onFormChange(form.copy(byColleague = false))
}

/** A colleague's vehicle: keeps the chosen colleague, or else takes the first one. */
internal fun chooseColleagueRental(onFormChange: (ExtRentalForm) -> Unit, form: ExtRentalForm, colleagues: List<Counterpart>) {
    onFormChange(form.copy(byColleague = true, colleagueId = form.colleagueId ?: colleagues.firstOrNull()?.id))
}
