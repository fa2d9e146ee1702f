/*
 * Saves a plate status change by running plateStatusUpdate inside attempt, then either bumps
 * DataRefresh or shows a danger toast carrying the failure's user message.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToastData
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.DataRefresh
import it.selvitro.rental.data.Plate
import it.selvitro.rental.data.UnitStatus
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.userMessage

internal suspend fun plateStatusSave(api: ApiClient, plate: Plate, status: UnitStatus, toast: MutableState<BkToastData?>) {
    val result = attempt { plateStatusUpdate(api, plate, status) }
    // The refresh is requested only when the update succeeded.
    if (result.isSuccess) DataRefresh.bump()
    // exceptionOrNull is null on success, so the toast appears only on failure.
    result.exceptionOrNull()?.let {
        setModelEditorToast(toast, BkToastData(message = userMessage(it), tone = BkChipTone.Danger))
    }
}
