/*
 * Saves the model editor's form as a new or existing model and reports the result through the
 * caller's Compose states: on success the saved model goes to onSaved and then a toast is set,
 * while on failure only the error text is set.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToastData
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.ModelForm
import it.selvitro.rental.data.RentalModel
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.t
import it.selvitro.rental.data.userMessage

// Salvataggio del modello (crea o modifica) e del suo feedback.
internal suspend fun modelEditorSave(
    isNew: Boolean,
    api: ApiClient,
    model: RentalModel?,
    form: MutableState<ModelForm>,
    images: MutableState<List<String>>,
    onSaved: (RentalModel) -> Unit,
    toast: MutableState<BkToastData?>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    attempt { saveModel(isNew, api, model, form, images) }
        .onSuccess { saved ->
            onSaved(saved)
            // Saved does not mean active, so a paused model gets an amber warning toast instead of
            // the success one.
            toast.value = if (saved.isPaused)
                BkToastData(
                    t("Salvato, ma il modello è in pausa: leggi il motivo."), BkChipTone.Amber,
                )
            else
                BkToastData(t("Modello salvato."), BkChipTone.Ok)
        }
        .onFailure { error.value = it.userMessage() }
    // Reached after either success or failure, ending the saving state.
    saving.value = false
}
