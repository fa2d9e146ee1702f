/*
 * Sends an answer through AnswerRequest, sets the toast state to a success or error message, then
 * triggers a data refresh.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToastData
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.DataRefresh
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.t

internal class AnswerToast(private val api: ApiClient, private val requestId: String, private val accept: Boolean, private val toast: MutableState<BkToastData?>) {
    suspend fun invoke() {
        val res = attempt { AnswerRequest(api, requestId, accept).invoke() }
        if (res.isSuccess) {
            // The success text depends only on accept; the returned AnswerOutcome itself is not
            // inspected.
            toast.value = BkToastData(t(if (accept) "Accettata: il cliente riceve il link per l'acconto." else "Segnato: ora se ne occupa SelviTro."), BkChipTone.Ok)
        }
        res.exceptionOrNull()?.let {
            toast.value = answerError(it)
        }
        // Runs after both branches, so the refresh happens whether the answer succeeded or failed.
        DataRefresh.bump()
    }
}
