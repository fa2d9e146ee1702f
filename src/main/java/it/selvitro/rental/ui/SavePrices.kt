/*
 * Saves the edited seasonal price lists as the model's seasons; on success it either shows why the
 * model is paused or leaves the screen through onBack.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.FleetLogic
import it.selvitro.rental.data.ModelBody
import it.selvitro.rental.data.RentalModel
import it.selvitro.rental.data.SeasonForm
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.userMessage

// Salvataggio dei tariffari.
internal suspend fun savePrices(
    api: ApiClient,
    model: RentalModel,
    seasons: MutableState<List<SeasonForm>>,
    onSaved: (RentalModel) -> Unit,
    onBack: () -> Unit,
    outcome: MutableState<String?>,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    attempt {
        // Each season form is converted using the model's halfDayEnabled flag, and the update body
        // carries only the seasons.
        val list = seasons.value.map { it.season(model.halfDayEnabled) }
        api.updateModel(model.id, ModelBody(seasons = list))
    }
        .onSuccess { saved ->
            onSaved(saved)
            // Salvato ≠ attivo: se il modello risulta in pausa se ne mostra il motivo.
            if (saved.isPaused) outcome.value = FleetLogic.pauseText(saved) else onBack()
        }
        .onFailure { error.value = it.userMessage() }
    // Reached after either outcome, ending the saving state.
    saving.value = false
}
