/*
 * Includes or excludes a model from delivery and changes the local setup only after
 * setModelExcluded succeeds. A failure shows an error toast and leaves the local state untouched.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToastData
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.DeliverySetup
import it.selvitro.rental.data.RentalModel
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.userMessage

/**
 * Inclusione/esclusione di un modello dalla consegna: lo stato in memoria
 * viene aggiornato solo dopo che il backend ha confermato.
 */
internal suspend fun toggleModelExcluded(
    api: ApiClient,
    model: RentalModel,
    on: Boolean,
    setup: MutableState<DeliverySetup>,
    toast: MutableState<BkToastData?>,
) {
    attempt { setModelExcluded(api, model, on) }.onSuccess {
        // When on is true the id is removed from excludedModelIds, and otherwise it is added,
        // matching the negated flag sent to the backend.
        setup.value = setup.value.copy(
            excludedModelIds = if (on) setup.value.excludedModelIds - model.id
            else setup.value.excludedModelIds + model.id,
        )
    }.onFailure {
        toast.value = BkToastData(it.userMessage(), BkChipTone.Danger)
    }
}
