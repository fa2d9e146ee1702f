/*
 * Sends a closure request from the sheet: on success it reports a toned message and closes the
 * sheet, and on failure it stores a readable error and keeps the sheet open.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkChipTone
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.t
import it.selvitro.rental.data.tf
import it.selvitro.rental.data.userMessage

internal suspend fun closureSheetSave(
    api: ApiClient,
    modelId: MutableState<String?>,
    from: MutableState<String>,
    to: MutableState<String>,
    reason: MutableState<String>,
    onDone: (String, BkChipTone) -> Unit,
    onClose: () -> Unit,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    attempt { closureRequest(api, modelId, from, to, reason) }.onSuccess {
        // A null conflicts list counts as zero: two conflicts give the amber warning with 2 filled
        // in, and none gives the ok message.
        val n = it.conflicts?.size ?: 0
        onDone(if (n == 0) t("Chiuso.") else tf("Chiuso. Attenzione: %d noleggi già pagati restano validi.", n), if (n == 0) BkChipTone.Ok else BkChipTone.Amber)
        onClose()
    }.onFailure { error.value = userMessage(it) }
    // Reset after either branch.
    saving.value = false
}
