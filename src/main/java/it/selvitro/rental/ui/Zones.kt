/*
 * The delivery zones: each zone with its net, switched on or off, moved to another place or
 * removed; a place search to add a zone with a net; and the models, each in or out of delivery.
 * Every change reloads the page through zonesScreenLoad.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.v2.NccButton
import it.selvitro.core.design.v2.NccButtonStyle
import it.selvitro.core.design.v2.NccCard
import it.selvitro.core.design.v2.NccGroup
import it.selvitro.core.design.v2.NccPage
import it.selvitro.core.design.v2.NccSectionTitle
import it.selvitro.rental.RentalAppGraph
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.DeliveryLogic
import it.selvitro.rental.data.DeliveryPlace
import it.selvitro.rental.data.DeliverySetup
import it.selvitro.rental.data.Money
import it.selvitro.rental.data.RentalModel
import it.selvitro.rental.data.ZoneKind
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.t
import it.selvitro.rental.data.tf
import it.selvitro.rental.data.userMessage
import kotlinx.coroutines.launch

/**
 * Keeps every piece of screen state in remembered MutableState holders and hands those holders to
 * top-level suspend functions, so each function writes its results straight into the state the
 * page reads. The scope from rememberCoroutineScope runs every button action and is cancelled when
 * the screen leaves composition.
 */
@Composable
internal fun ZonesScreen(onBack: () -> Unit) {
    val api = RentalAppGraph.api
    val scope = rememberCoroutineScope()
    // Starts true so the first frame shows the spinner before any data arrives.
    val loading = remember { mutableStateOf(true) }
    // Stays an empty setup until the first load; the zone cards and the model switches both read
    // from it.
    val setup = remember { mutableStateOf(DeliverySetup(emptyList())) }
    val error = remember { mutableStateOf<String?>(null) }
    val models = remember { mutableStateOf<List<RentalModel>>(emptyList()) }
    val places = remember { mutableStateOf<List<DeliveryPlace>>(emptyList()) }
    val query = remember { mutableStateOf("") }
    // The place picked for a new zone; while it is null the Aggiungi button stays disabled.
    val chosen = remember { mutableStateOf<DeliveryPlace?>(null) }
    // Kept as the raw typed text, and it reaches addZoneAndReload as the state holder itself.
    val net = remember { mutableStateOf("") }
    // The id of the zone whose place is being changed.
    val assigning = remember { mutableStateOf<String?>(null) }
    val toast = remember { mutableStateOf<BkToastData?>(null) }
    // True from the tap on Aggiungi; while it is true that button is disabled and shows its
    // spinner.
    val saving = remember { mutableStateOf(false) }
    // The same reload serves pull-to-refresh and the retry on the error item, and it searches with
    // whatever query.value holds when it is called.
    val reload: suspend () -> Unit = { zonesScreenLoad(loading, api, setup, error, models, places, query) }

    // Keyed on Unit, so it runs once when the screen enters composition and not again on
    // recomposition.
    LaunchedEffect(Unit) { zonesLoadEffect(loading, api, setup, error, models, places, query) }

    // Places without a zone, the only ones a zone can be added for or moved to.
    val free = DeliveryLogic.available(places.value, setup.value.zones)

    Box(Modifier.fillMaxSize()) {
        NccPage(onRefresh = reload, header = { PushHeader(t("Zone di consegna"), t("Flotta"), onBack) }) {
            // The retry callback is not a suspend context, so it launches reload in the screen's
            // scope.
            error.value?.let { message -> item { LoadError(message) { scope.launch { reload() } } } }
            // The spinner appears only while nothing is listed yet: a refresh while, say, three
            // zones are shown keeps those cards instead of a spinner.
            if (loading.value && setup.value.zones.isEmpty()) item { Loading() }
            // Each zone is its own lazy item keyed by its id, so a card stays tied to its zone
            // when zones are added or removed.
            setup.value.zones.forEach { zone ->
                item(key = zone.id) {
                    NccCard(modifier = Modifier.testTag("zone-${zone.id}")) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                                Txt(zone.name, 16, FontWeight.SemiBold)
                                // An unknown kind gives null here and listOfNotNull drops it, so
                                // the line shows only the net; a known kind gives "title · netto
                                // …".
                                val kind = ZoneKind.of(zone.kind)?.title
                                Txt(listOfNotNull(kind, tf("netto %@", Money.euro(zone.net))).joinToString(" · "), 13, color = BkColor.muted)
                            }
                            // Removal starts on the tap, with no confirmation step in this screen.
                            IconButton(
                                onClick = { scope.launch { removeZoneAndReload(loading, api, zone, setup, error, models, places, query, toast) } },
                                modifier = Modifier.testTag("zone-remove-${zone.id}"),
                            ) { ComposableSingletonsFleet.removeLocationIcon() }
                        }
                        // The switch passes its new value as on, which goes unchanged to
                        // toggleZoneAndReload.
                        ToggleRow(
                            t("Attiva"), zone.active,
                            { on -> scope.launch { toggleZoneAndReload(loading, api, zone, on, setup, error, models, places, query, toast) } },
                            tag = "zone-toggle-${zone.id}",
                        )
                        // Only the zone whose id matches assigning shows the picker. Tapping
                        // Cambia località on another zone moves the picker there, so at most one
                        // is open.
                        if (assigning.value == zone.id) {
                            // Offers only free places and starts with nothing selected. A null
                            // pick is ignored, and a real one launches saveZone with assigning and
                            // the reload state.
                            PickerRow(
                                t("Nuova località"), free.map { it to it.name }, null,
                                { place -> if (place != null) scope.launch { saveZone(api, zone, place, assigning, toast, loading, setup, error, models, places, query) } },
                                testTag = "zone-place-${zone.id}",
                            )
                        } else {
                            TextButton(onClick = { assigning.value = zone.id }, modifier = Modifier.testTag("zone-move-${zone.id}")) {
                                Txt(t("Cambia località"), 15, color = BkColor.azure2)
                            }
                        }
                    }
                }
            }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    NccSectionTitle(t("Aggiungi una località"))
                    // Each edit changes query.value, which restarts the place lookup at the end of
                    // this function.
                    FieldBox(t("Cerca località"), query.value, { query.value = it }, tag = "zone-query")
                    PickerRow(
                        t("Località"), free.map { it to it.name }, chosen.value,
                        { chosen.value = it }, testTag = "zone-new-place",
                    )
                    // The keyboard is set to decimal, but the text is not checked here.
                    FieldBox(t("Netto della consegna (€)"), net.value, { net.value = it }, keyboardType = KeyboardType.Decimal, tag = "zone-new-net")
                    // It is enabled only with a chosen place and no save under way. The click
                    // reads chosen again and returns if it is null, then sets saving before
                    // launching, so after the next recomposition the button is disabled and a
                    // second tap cannot start another add.
                    NccButton(
                        t("Aggiungi"), NccButtonStyle.Azure,
                        modifier = Modifier.testTag("zone-add"), loading = saving.value,
                        enabled = chosen.value != null && !saving.value,
                        onClick = {
                            val place = chosen.value ?: return@NccButton
                            saving.value = true
                            scope.launch { addZoneAndReload(api, place, net, chosen, toast, loading, setup, error, models, places, query, saving) }
                        },
                    )
                }
            }
            // The section is left out entirely while the model list is empty.
            if (models.value.isNotEmpty()) {
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        NccSectionTitle(t("Modelli in consegna"))
                        NccGroup {
                            // A switch is on when the model's id is not in excludedModelIds, so
                            // switching it off excludes the model. toggleModelExcluded receives
                            // only setup and toast from the screen state.
                            models.value.forEach { m ->
                                ToggleRow(
                                    m.name, m.id !in setup.value.excludedModelIds,
                                    { on -> scope.launch { toggleModelExcluded(api, m, on, setup, toast) } },
                                    tag = "zone-model-${m.id}",
                                )
                            }
                        }
                    }
                }
            }
        }
        // Drawn in the Box after the page, so it sits above the list at the bottom; dismissing it
        // sets toast back to null.
        BkToast(toast.value, { toast.value = null }, Modifier.align(Alignment.BottomCenter).padding(bottom = 12.dp))
    }

    // A new search text looks the places up again.
    LaunchedEffect(query.value) {
        // LaunchedEffect cancels the running lookup when query.value changes and starts a new one,
        // so a lookup for older text that is still running never writes its result. A failed
        // lookup keeps the old places and sets no error.
        attempt { api.deliveryPlaces(query.value) }.onSuccess { places.value = it }
    }
}

/** Loads the zones and excluded models, the models, and the places that match [query]. */
internal suspend fun zonesScreenLoad(
    loading: MutableState<Boolean>,
    api: ApiClient,
    setup: MutableState<DeliverySetup>,
    error: MutableState<String?>,
    models: MutableState<List<RentalModel>>,
    places: MutableState<List<DeliveryPlace>>,
    query: MutableState<String>,
) {
    loading.value = true
    // The three calls run in order inside one attempt. If models() fails, setup already holds the
    // new zones while models and places keep their old values, and error gets the message of that
    // failure.
    attempt {
        setup.value = api.deliverySetup()
        models.value = api.models()
        // Uses the current search text, so a reload keeps the list the user is searching.
        places.value = api.deliveryPlaces(query.value)
    }
        .onSuccess { error.value = null }
        .onFailure { error.value = it.userMessage() }
    // Reached after either the success or the failure branch, so a failed load also clears the
    // flag.
    loading.value = false
}
