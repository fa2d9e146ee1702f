/*
 * The Today tab: today's confirmed pickups and returns, each opening its request in the Requests
 * tab, and the one-time reminder that immediate sale is off, which leads to the Profile tab. It
 * loads on start, whenever DataRefresh.token changes and on pull-to-refresh.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.v2.NccButton
import it.selvitro.core.design.v2.NccButtonStyle
import it.selvitro.core.design.v2.NccCard
import it.selvitro.core.design.v2.NccGroup
import it.selvitro.core.design.v2.NccLeading
import it.selvitro.core.design.v2.NccListRow
import it.selvitro.core.design.v2.NccPage
import it.selvitro.core.design.v2.NccSectionTitle
import it.selvitro.core.design.v2.NccTopBar
import it.selvitro.rental.RentalAppGraph
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.DataRefresh
import it.selvitro.rental.data.Dates
import it.selvitro.rental.data.DirectOptInLogic
import it.selvitro.rental.data.RentalModel
import it.selvitro.rental.data.RentalRequest
import it.selvitro.rental.data.TodayLogic
import it.selvitro.rental.data.VehicleKind
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.t
import it.selvitro.rental.data.userMessage
import kotlinx.coroutines.launch

/**
 * Loads the requests and the models; while the reminder is unseen, also whether immediate sale is
 * on. error is "" after a load that worked; a failed opt-in read only keeps the reminder hidden.
 */
internal suspend fun todayScreenLoad(
    loading: MutableState<Boolean>,
    api: ApiClient,
    requests: MutableState<List<RentalRequest>>,
    error: MutableState<String>,
    models: MutableState<List<RentalModel>>,
    reminderSeen: MutableState<Boolean>,
    directOn: MutableState<Boolean>,
) {
    // Raised at the start of every load, including pull-to-refresh and retry. The list below shows
    // the spinner only while no requests are held yet, so a refresh keeps the previous rows on
    // screen.
    loading.value = true
    // Both reads share one attempt, so if either one fails, neither list is replaced and the last
    // data stays. Only a load where both reads succeed clears the error.
    attempt { api.requests() to api.models() }
        .onSuccess { (r, m) -> requests.value = r; models.value = m; error.value = "" }
        .onFailure { error.value = userMessage(it) }
    // Once the reminder has been seen, this read is skipped on every later load. directOn then
    // stays at its last value, which no longer matters because the reminder stays hidden.
    if (!reminderSeen.value) attempt { api.directBooking() }.onSuccess { directOn.value = it.rental }
    // Lowered only after the opt-in read, so loading also covers that second call.
    loading.value = false
}

/**
 * The state is held with plain remember, so it starts over when this tab leaves composition and
 * comes back. The effect keyed on the refresh token loads on first composition and again after
 * each bump. The screen never switches tabs itself: it goes out only through onTabSelected and
 * onOpenRequest.
 */
@Composable
fun TodayScreen(onTabSelected: (Tab) -> Unit, onOpenRequest: (String) -> Unit) {
    val api = RentalAppGraph.api
    val context = LocalContext.current
    val loading = remember { mutableStateOf(true) }
    val requests = remember { mutableStateOf(emptyList<RentalRequest>()) }
    val error = remember { mutableStateOf("") }
    val models = remember { mutableStateOf(emptyList<RentalModel>()) }
    // Read from storage once, at first composition. After that, only dismissReminder changes it,
    // so the reminder cannot reappear while this screen stays composed.
    val reminderSeen = remember { mutableStateOf(ImmediateSaleReminder.seen(context)) }
    // Counts as on until the opt-in is read, so the reminder never flashes.
    val directOn = remember { mutableStateOf(true) }
    val token by DataRefresh.token.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    suspend fun reload() = loadTodayScreen(loading, api, requests, error, models, reminderSeen, directOn)
    LaunchedEffect(token) { reload() }

    // Pickups and returns are worked out again from the current requests on each recomposition, so
    // they need no state of their own to keep in step with a reload.
    val today = Dates.today()
    val pickups = TodayLogic.pickups(requests.value, today)
    val returns = TodayLogic.returns(requests.value, today)
    // Tapping either button counts as seeing it, for good.
    fun dismissReminder() {
        ImmediateSaleReminder.markSeen(context)
        reminderSeen.value = true
    }

    NccPage(
        onRefresh = { reload() },
        header = { NccTopBar(t("Oggi"), Dates.short(today), "today-header") },
    ) {
        // Emitted before the when, so the reminder sits above the spinner, the error or the two
        // lists alike.
        if (DirectOptInLogic.showReminder(directOn.value, reminderSeen.value)) item {
            NccCard(Modifier.testTag("today-reminder")) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Icon(Icons.Filled.Bolt, null, tint = BkColor.azure)
                    Txt(t("La vendita immediata è spenta"), 16, FontWeight.Bold)
                }
                Txt(t("Attivala dal Profilo: i clienti prenotano e pagano subito i tuoi mezzi liberi."),
                    14, color = BkColor.muted, modifier = Modifier.padding(vertical = 8.dp))
                NccButton(t("Vai al Profilo"), NccButtonStyle.Azure,
                    modifier = Modifier.testTag("today-reminder-open"),
                    onClick = { dismissReminder(); onTabSelected(Tab.Profile) })
                NccButton(t("Non ora"), NccButtonStyle.Text,
                    modifier = Modifier.testTag("today-reminder-close"),
                    onClick = { dismissReminder() })
            }
        }
        when {
            // Case order matters. If requests are already held, a running load and a failed
            // refresh both fall through to the lists, so stale data wins over the spinner and the
            // error. Example: a first load that fails shows LoadError, while a refresh that fails
            // after a success keeps the lists.
            loading.value && requests.value.isEmpty() -> item { Loading() }
            error.value.isNotEmpty() && requests.value.isEmpty() ->
                item { LoadError(error.value) { scope.launch { reload() } } }
            else -> {
                todaySection(t("Ritiri di oggi"), t("Nessun ritiro oggi."), "today-pickups", pickups,
                    { it.pickupAt }, models.value, onOpenRequest)
                todaySection(t("Riconsegne di oggi"), t("Nessuna riconsegna oggi."), "today-returns", returns,
                    { it.returnAt }, models.value, onOpenRequest)
            }
        }
    }
}

/** One list of the day: its title, then a row per request (time, customer, ref, model, plate). */
private fun LazyListScope.todaySection(
    title: String,
    empty: String,
    tag: String,
    list: List<RentalRequest>,
    at: (RentalRequest) -> String?,
    models: List<RentalModel>,
    onOpen: (String) -> Unit,
) {
    item { NccSectionTitle(title) }
    // All the rows of a section sit in one lazy item inside one tagged Box, so the whole section
    // is composed at once rather than row by row.
    item {
        Box(Modifier.testTag(tag)) {
            if (list.isEmpty()) Txt(empty, 15, color = BkColor.muted)
            else NccGroup {
                list.forEach { r ->
                    val plate = models.firstOrNull { it.id == r.model?.id }?.plates
                        ?.firstOrNull { it.id == r.unitId }?.plate
                    Box(Modifier.testTag("today-row-${r.id}")) {
                        // When the time or the guest name is null, the title shows only the other
                        // one, with no separator left over.
                        NccListRow(
                            leading = NccLeading.BareIcon(kindIcon(VehicleKind.of(r.model?.kind)), BkColor.azure),
                            title = listOfNotNull(Dates.clock(at(r)), r.guestName).joinToString(" · "),
                            subtitle = listOfNotNull(r.ref, r.model?.name, plate).joinToString(" · "),
                            showChevron = true,
                            onClick = { onOpen(r.id) },
                        )
                    }
                }
            }
        }
    }
}
