/*
 * Returns the RentalModel the API sends back, with the request body built from the current form
 * and image list.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.ModelForm
import it.selvitro.rental.data.RentalModel

// Crea un nuovo modello oppure aggiorna quello esistente con i dati del form.
internal suspend fun saveModel(
    isNew: Boolean,
    api: ApiClient,
    model: RentalModel?,
    form: MutableState<ModelForm>,
    images: MutableState<List<String>>,
): RentalModel {
    if (isNew) {
        // The body's boolean flag is true when creating and false when updating.
        return api.createModel(form.value.body(true, images.value))
    }
    // model must be non-null whenever isNew is false, or !! throws.
    return api.updateModel(model!!.id, form.value.body(false, images.value))
}
