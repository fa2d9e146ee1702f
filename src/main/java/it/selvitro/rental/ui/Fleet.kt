/*
 * The Fleet tab: the list of models with their state, and the screens opened from it (the model
 * editor with its plates, the seasonal prices, the delivery zones). The list reloads on every
 * DataRefresh bump, so a screen opened from it sees the saved plates and prices.
 */
package it.selvitro.rental.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.v2.NccButton
import it.selvitro.core.design.v2.NccButtonStyle
import it.selvitro.core.design.v2.NccCard
import it.selvitro.core.design.v2.NccPage
import it.selvitro.core.design.v2.NccPill
import it.selvitro.rental.RentalAppGraph
import it.selvitro.rental.data.Account
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.DataRefresh
import it.selvitro.rental.data.FleetLogic
import it.selvitro.rental.data.Money
import it.selvitro.rental.data.RentalModel
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.t
import it.selvitro.rental.data.tf
import it.selvitro.rental.data.userMessage
import kotlinx.coroutines.launch

/** The screen the Fleet tab shows over its list. */
private sealed interface FleetRoute {
    /** The model editor; a null id makes a new model. */
    data class Editor(val modelId: String?) : FleetRoute
    data class Prices(val modelId: String) : FleetRoute
    data object Zones : FleetRoute
}

@Composable
fun FleetScreen(account: Account) {
    val api = RentalAppGraph.api
    // The account already carries the models, so the list shows them while the first load runs.
    val models = remember { mutableStateOf(account.models) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    var route by remember { mutableStateOf<FleetRoute?>(null) }
    val scope = rememberCoroutineScope()
    val token by DataRefresh.token.collectAsStateWithLifecycle()

    LaunchedEffect(token) { loadFleet(loading, api, models, error) }

    // A saved model replaces its old copy in the list, or joins it when it is new.
    val onSaved: (RentalModel) -> Unit = { saved ->
        models.value = if (models.value.any { it.id == saved.id }) models.value.map { if (it.id == saved.id) saved else it }
        else models.value + saved
    }

    when (val r = route) {
        is FleetRoute.Editor -> {
            BackHandler { route = null }
            ModelEditor(
                model = r.modelId?.let { id -> models.value.firstOrNull { it.id == id } },
                onSaved = { onSaved(it); route = FleetRoute.Editor(it.id) },
                onPrices = { route = FleetRoute.Prices(it.id) },
                onBack = { route = null },
            )
            return
        }
        is FleetRoute.Prices -> {
            val model = models.value.firstOrNull { it.id == r.modelId }
            if (model != null) {
                BackHandler { route = FleetRoute.Editor(r.modelId) }
                PricesEditor(model, onSaved = onSaved, onBack = { route = FleetRoute.Editor(r.modelId) })
                return
            }
        }
        FleetRoute.Zones -> {
            BackHandler { route = null }
            ZonesScreen(onBack = { route = null })
            return
        }
        null -> {}
    }

    NccPage(
        onRefresh = { loadFleet(loading, api, models, error) },
        header = ComposableSingletonsFleet.header,
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                NccButton(
                    t("Nuovo modello"), NccButtonStyle.Azure, Icons.Filled.Add,
                    modifier = Modifier.testTag("fleet-new"),
                    onClick = { route = FleetRoute.Editor(null) },
                )
                NccButton(
                    t("Zone di consegna"), NccButtonStyle.Outline, Icons.Filled.LocalShipping,
                    modifier = Modifier.testTag("fleet-zones"),
                    onClick = { route = FleetRoute.Zones },
                )
            }
        }
        // A failed load keeps the models already shown; only an empty list gives way to the error.
        if (models.value.isEmpty()) {
            item {
                when {
                    loading.value -> Loading()
                    error.value.isNotEmpty() -> LoadError(error.value) { scope.launch { loadFleet(loading, api, models, error) } }
                    else -> Txt(t("Nessun modello: aggiungi il primo."), 15, color = BkColor.muted)
                }
            }
        }
        models.value.forEach { m ->
            item(key = m.id) { ModelRow(m) { route = FleetRoute.Editor(m.id) } }
        }
    }
}

/** One model of the list: kind, name, vehicles and base net, its state and what it still lacks. */
@Composable
private fun ModelRow(m: RentalModel, onClick: () -> Unit) {
    NccCard(modifier = Modifier.clickable(onClick = onClick).testTag("fleet-model-${m.id}")) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(kindIcon(m.vehicleKind), null, Modifier.size(22.dp), tint = BkColor.azure)
            Column(Modifier.weight(1f).padding(horizontal = 10.dp), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Txt(m.name, 16, FontWeight.SemiBold)
                val vehicles = if (m.vehicles == 1) t("1 mezzo") else tf("%d mezzi", m.vehicles)
                Txt(listOfNotNull(vehicles, m.netFrom?.let { tf("da %@ al giorno", Money.euro(it)) }).joinToString(" · "), 13, color = BkColor.muted)
            }
            ModelStatusPill(m.status)
        }
        FleetLogic.pauseText(m)?.let { Txt(it, 13, color = BkColor.amberInk, modifier = Modifier.padding(top = 8.dp)) }
        FleetLogic.missingLine(m.missingForOnline)?.let { Txt(it, 13, color = BkColor.muted, modifier = Modifier.padding(top = 6.dp)) }
    }
}

/** The state of a model as a pill: published, draft or paused; nothing for another state. */
@Composable
fun ModelStatusPill(status: String?) {
    when (status) {
        "published" -> NccPill(t("Pubblicato"), BkChipTone.Ok)
        "draft" -> NccPill(t("Bozza"), BkChipTone.Amber)
        "paused" -> NccPill(t("In pausa"), BkChipTone.Danger)
    }
}

/** Loads the models into the list; a failure leaves the list as it was and sets the error text. */
internal suspend fun fleetScreenLoad(
    loading: MutableState<Boolean>,
    api: ApiClient,
    models: MutableState<List<RentalModel>>,
    error: MutableState<String>,
) {
    loading.value = true
    attempt { loadModels(api) }
        .onSuccess { models.value = it; error.value = "" }
        .onFailure { error.value = it.userMessage() }
    loading.value = false
}
