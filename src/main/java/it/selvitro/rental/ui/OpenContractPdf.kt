/*
 * Fetches the contract PDF payload and passes it to openPdf with localPdf, context,
 * toast and the title t("Contratto"). A failed fetch shows a Danger toast instead.
 */
package it.selvitro.rental.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToastData
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.RentalRequest
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.t
import it.selvitro.rental.data.userMessage

/** Scarica il PDF del contratto e lo apre; in caso di errore mostra un toast. */
suspend fun openContractPdf(api: ApiClient, r: RentalRequest, localPdf: MutableState<Pair<String, String>?>, context: Context, toast: (BkToastData) -> Unit) {
    // openPdf is reached only on success, so nothing opens when the fetch fails.
    attempt { fetchContractPdf(api, r) }.onSuccess { url ->
        openPdf(localPdf, context, toast, url, t("Contratto"))
    }.onFailure { toast(BkToastData(userMessage(it), BkChipTone.Danger)) }
}
