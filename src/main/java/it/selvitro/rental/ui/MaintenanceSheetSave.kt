/*
 * Saves a maintenance block for one plate: on success it calls onDone then onClose, and on failure
 * it stores a readable error and keeps the sheet open; saving is reset afterwards either way.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.Plate
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.userMessage

internal suspend fun maintenanceSheetSave(
    api: ApiClient,
    plate: Plate,
    from: MutableState<String>,
    to: MutableState<String>,
    reason: MutableState<String>,
    onDone: () -> Unit,
    onClose: () -> Unit,
    error: MutableState<String?>,
    saving: MutableState<Boolean>,
) {
    attempt { maintenanceBlockRequest(api, plate, from, to, reason) }.onSuccess { onDone(); onClose() }.onFailure { error.value = userMessage(it) }
    // Reached after success or failure alike.
    saving.value = false
}
