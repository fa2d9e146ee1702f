/*
 * Runs counterpartSheetArchive inside attempt; onDone fires only on success, while a failure
 * writes its userMessage text into error, which a success never clears.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.Counterpart
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.userMessage

internal suspend fun counterpartSheetArchiveReport(
    api: ApiClient,
    counterpart: Counterpart,
    onDone: () -> Unit,
    error: MutableState<String?>
) {
    attempt { counterpartSheetArchive(api, counterpart) }
        .onSuccess { onDone() }
        .onFailure { error.value = userMessage(it) }
}
