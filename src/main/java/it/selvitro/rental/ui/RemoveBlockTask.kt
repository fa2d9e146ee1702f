/*
 * Removes one block from a plate through the API, then refreshes the screen state. On success it
 * reloads the per-model block map first and the calendar second. Both are sequential suspend
 * calls, and the same models and modelId holders feed each step. On failure only a Danger toast
 * with the error's user message is set, and nothing is reloaded.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToastData
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.CalendarDay
import it.selvitro.rental.data.Closure
import it.selvitro.rental.data.Plate
import it.selvitro.rental.data.RentalModel
import it.selvitro.rental.data.UnitBlock
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.userMessage

internal suspend fun removeBlockTask(api: ApiClient, plate: Plate, block: UnitBlock, models: MutableState<List<RentalModel>>, modelId: MutableState<String?>, blocks: MutableState<Map<String, List<UnitBlock>>>, loading: MutableState<Boolean>, month: MutableState<String>, days: MutableState<List<CalendarDay>>, error: MutableState<String?>, closures: MutableState<List<Closure>>, selected: MutableState<String>, toast: MutableState<BkToastData?>) {
    // Both ids are needed: the plate's id and the block's id together identify what the API
    // removes.
    attempt { api.removeBlock(plate.id, block.id) }
        .onSuccess {
            // The block map is refreshed before the calendar reload starts; each step waits for
            // the previous one to finish.
            calendarScreenLoadBlocks(models, modelId, api, blocks)
            // Unlike the reopen task, this path sets no success toast; the reloaded calendar is
            // the only visible result.
            calendarScreenLoad(loading, month, api, days, error, models, closures, selected, modelId)
        }
        .onFailure { calendarScreenSetToast(toast, BkToastData(it.userMessage(), BkChipTone.Danger)) }
}
