package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToastData
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.userMessage

/** Elimina il noleggio: se riesce notifica la modifica e torna indietro, altrimenti mostra un toast di errore. */
suspend fun extRentalDetailDelete(
    api: ApiClient,
    id: String,
    onChanged: () -> Unit,
    onBack: () -> Unit,
    toast: MutableState<BkToastData?>,
) = attempt { deleteExtRentalDetail(api, id) }.fold(
    onSuccess = { onChanged(); onBack() },
    onFailure = { toast.value = BkToastData(it.userMessage(), BkChipTone.Danger) },
)
