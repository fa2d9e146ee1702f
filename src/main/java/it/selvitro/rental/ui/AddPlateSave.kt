/*
 * Runs addNewPlate inside attempt; success clears the input, shows a confirmation toast and
 * bumps DataRefresh, while failure shows a danger toast built by userMessage.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToastData
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.DataRefresh
import it.selvitro.rental.data.RentalModel
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.t
import it.selvitro.rental.data.userMessage

internal suspend fun addPlateSave(api: ApiClient, model: RentalModel, newPlate: MutableState<String>, toast: MutableState<BkToastData?>) {
    val result = attempt { addNewPlate(api, model, newPlate) }
    if (result.isSuccess) {
        // The field is cleared only after a successful add, so a failed add keeps the typed plate.
        setModelEditorNewPlate(newPlate, "")
        setModelEditorToast(toast, BkToastData(message = t("Targa aggiunta."), tone = BkChipTone.Ok))
        DataRefresh.bump()
    }
    result.exceptionOrNull()?.let {
        setModelEditorToast(toast, BkToastData(message = userMessage(it), tone = BkChipTone.Danger))
    }
}
