/*
 * Fetches each plate's blocks for the model whose id is in selected, then publishes them as one
 * map into blocks.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.RentalModel
import it.selvitro.rental.data.UnitBlock
import it.selvitro.rental.data.UnitStatus
import it.selvitro.rental.data.attempt

// Loads the unit blocks of the selected rental model, one request per non-retired plate.
// A failed request leaves an empty list for that plate.
internal suspend fun calendarScreenLoadBlocks(
    models: MutableState<List<RentalModel>>,
    selected: MutableState<String?>,
    client: ApiClient,
    blocks: MutableState<Map<String, List<UnitBlock>>>,
) {
    // If no model matches the selected id, this returns early and leaves blocks unchanged.
    val model = models.value.firstOrNull { it.id == selected.value } ?: return
    val plates = model.plates.filter { it.status != UnitStatus.Retired }
    // Keeps plates in model order, and the requests run one after another.
    val all = LinkedHashMap<String, List<UnitBlock>>()
    plates.forEach { plate ->
        all[plate.id] = attempt { client.blocks(plate.id) }.getOrNull() ?: emptyList()
    }
    // Set once after every request, so observers never see a partial map.
    blocks.value = all
}
