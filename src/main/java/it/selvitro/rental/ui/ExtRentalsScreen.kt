/*
 * Renders a screen of rentals made outside SelviTro for one month through ExtRentalsContent: a
 * month switcher, a card per rental and the new-rental button. ExtRentalsScreen keeps three pieces of Compose state:
 * the selected month, the last fetched response and the last error message. Any change of month or
 * version restarts a fetch through load, which writes either data or error. Pull-to-refresh and
 * the retry button also load. The content then chooses one of three views from that
 * state: error view, spinner or the cards.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.v2.NccPage
import it.selvitro.rental.RentalAppGraph
import it.selvitro.rental.data.ExtLogic
import it.selvitro.rental.data.ExtRentalsResponse
import it.selvitro.rental.data.t
import kotlinx.coroutines.launch


/**
 * version is an extra LaunchedEffect key, so a caller can force a reload of the same month by
 * changing it. onDetail receives a rental id, and onAdd is passed straight to the new-rental button.
 */
@Composable
internal fun ExtRentalsScreen(
    version: Int,
    onBack: () -> Unit,
    onDetail: (String) -> Unit,
    onAdd: () -> Unit,
) {
    val client = RentalAppGraph.api
    val scope = rememberCoroutineScope()
    // Starts at ExtLogic.currentMonth() and changes only through ExtLogic.shiftMonth in the
    // switcher callbacks, so its format is whatever ExtLogic produces.
    val month = remember { mutableStateOf(ExtLogic.currentMonth()) }
    // Null means nothing has loaded yet. It is never reset to null, so after the first success the
    // previous response stays on screen while another month loads.
    val data = remember { mutableStateOf<ExtRentalsResponse?>(null) }
    val error = remember { mutableStateOf<String?>(null) }

    // Fetches the selected month; a failure is kept in error for the retry view.
    suspend fun load() {
        reloadExtRentals(client, month, data, error)
    }

    // Keyed on month and version, so each change cancels any fetch still running and starts a new
    // one for the current month.
    LaunchedEffect(month.value, version) {
        load()
    }

    // The refresh lambda calls the same load, so pull-to-refresh follows the same success and
    // error rules.
    NccPage(
        onRefresh = { load() },
        header = { PushHeader(t("Noleggi esterni"), t("Fuori SelviTro"), onBack = onBack) },
    ) {
        item {
            Column(Modifier.testTag("ext-screen")) {
                ExtRentalsContent(scope, client, onAdd, month, data, error, onDetail)
            }
        }
    }
}
