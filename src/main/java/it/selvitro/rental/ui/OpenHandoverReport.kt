/*
 * Fetches one handover report for a request and passes its payload to openPdf under a
 * title chosen from the report's kind. A failed fetch shows a Danger toast and opens nothing.
 */
package it.selvitro.rental.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToastData
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.RentalContract
import it.selvitro.rental.data.RentalRequest
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.t
import it.selvitro.rental.data.userMessage

/** Scarica il PDF del verbale di consegna/riconsegna e lo apre col titolo
 *  adatto al tipo; in caso di errore mostra un toast. */
suspend fun openHandoverReport(
    api: ApiClient,
    r: RentalRequest,
    h: RentalContract.HandoverReport,
    localPdf: MutableState<Pair<String, String>?>,
    context: Context,
    toast: (BkToastData) -> Unit,
) {
    attempt { fetchHandoverReport(api, r, h) }.onSuccess { url ->
        val title = t(if (h.kind == "check_in") "Verbale di consegna (PDF)" else "Verbale di riconsegna (PDF)")
        openPdf(localPdf, context, toast, url, title)
    }.onFailure { toast(BkToastData(userMessage(it), BkChipTone.Danger)) }
}
