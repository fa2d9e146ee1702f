/*
 * Shows the account's profile: account details, the immediate-sale toggle with its auto-accept
 * threshold, external sections, contract terms, logout and account deletion. ProfileScreen keeps
 * its state in remembered Compose state. It reloads settings and then the opt-in status on first
 * composition, whenever DataRefresh.token changes, and on pull-to-refresh. Opt-in changes are
 * shown at once and rolled back on failure. Threshold changes are saved as soon as one is picked,
 * and both report through one shared toast. While extRoute is set, ExternalFlow replaces the whole
 * page. DeleteAccountButton owns its own dialog state and calls DataRefresh.deleteAccount with the
 * entered password.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.EventAvailable
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.v2.NccButton
import it.selvitro.core.design.v2.NccButtonStyle
import it.selvitro.core.design.v2.NccCard
import it.selvitro.core.design.v2.NccGroup
import it.selvitro.core.design.v2.NccNotice
import it.selvitro.core.design.v2.NccNoticeTone
import it.selvitro.core.design.v2.NccPage
import it.selvitro.core.design.v2.NccSectionTitle
import it.selvitro.rental.BuildConfig
import it.selvitro.rental.DebugScreen
import it.selvitro.rental.RentalAppGraph
import it.selvitro.rental.data.Account
import it.selvitro.rental.data.DataRefresh
import it.selvitro.rental.data.Dates
import it.selvitro.rental.data.DemoMode
import it.selvitro.rental.data.DirectBookingOptIn
import it.selvitro.rental.data.DirectOptInLogic
import it.selvitro.rental.data.DirectSettings
import it.selvitro.rental.data.DirectSettingsBody
import it.selvitro.rental.data.ThresholdOption
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.t
import it.selvitro.rental.data.tf
import it.selvitro.rental.data.userMessage
import kotlinx.coroutines.launch

@Composable
fun ProfileScreen(account: Account) {
    val api = RentalAppGraph.api
    val scope = rememberCoroutineScope()
    var settings by remember { mutableStateOf<DirectSettings?>(null) }
    var optIn by remember { mutableStateOf<DirectBookingOptIn?>(null) }
    // Drives the status area under the toggle. It starts as Loading and is set only by loadOptIn
    // and the not-ready branch of setOptIn.
    var optInLoad by remember { mutableStateOf<OptInLoad>(OptInLoad.Loading) }
    // The initial values of this flag, showTerms and extRoute all come from DebugScreen.value, so
    // the screen can open directly in a dialog, the terms sheet or an external route.
    var showDirectConfirm by remember { mutableStateOf(DebugScreen.value == "profile-direct-confirm") }
    var savingOptIn by remember { mutableStateOf(false) }
    // D14 is only the value shown until load() replaces it with the option nearest the saved
    // hours.
    var threshold by remember { mutableStateOf(ThresholdOption.D14) }
    var toast by remember { mutableStateOf<BkToastData?>(null) }
    var showTerms by remember { mutableStateOf(DebugScreen.value == "profile-terms") }
    var extRoute by remember { mutableStateOf<ExtRoute?>(when (DebugScreen.value) {
        "profile-ext" -> ExtRoute.Rentals
        "profile-ext-new" -> ExtRoute.Edit(null)
        "profile-counterparts" -> ExtRoute.Counterparts
        "profile-accounting" -> ExtRoute.Accounting
        else -> null
    }) }
    // Used only as the LaunchedEffect key; each new value triggers a full reload.
    val token by DataRefresh.token.collectAsStateWithLifecycle()

    // Turns the result into two pieces of state. On success optIn holds the response and the
    // status is Ready. On failure optIn is cleared, and DirectOptInLogic.isNotReady chooses
    // between NotReady and a Failed message.
    suspend fun loadOptIn() {
        attempt { api.directBooking() }
            .onSuccess { optIn = it; optInLoad = OptInLoad.Ready }
            .onFailure {
                optIn = null
                optInLoad =
                    if (DirectOptInLogic.isNotReady(it)) OptInLoad.NotReady
                    else OptInLoad.Failed(it.userMessage())
            }
    }

    // A failed settings call is ignored here: the previous settings and threshold stay. The opt-in
    // load still runs afterwards either way.
    suspend fun load() {
        attempt { fetchDirectSettings(api) }.onSuccess {
            settings = it
            // The server value in hours is snapped to a picker entry, so the picker always shows
            // one of the ThresholdOption entries.
            threshold = ThresholdOption.nearest(it.autoAcceptHours)
        }
        loadOptIn()
    }

    fun save() {
        // Nothing is saved while the opt-in state is unknown, because the request body needs its
        // current rental flag.
        val current = optIn ?: return
        // Sends the current rental flag along with the new hours, so saving a threshold does not
        // change the opt-in.
        val body = DirectSettingsBody(threshold.hours, current.rental)
        scope.launch {
            attempt { saveDirectSettings(api, body) }
                .onSuccess {
                    settings = it
                    toast = BkToastData(t("Soglia salvata."), BkChipTone.Ok)
                }
                .onFailure {
                    toast = BkToastData(it.userMessage(), BkChipTone.Danger)
                    // A reload after failure puts the picker back to the threshold the server
                    // still holds.
                    load()
                }
        }
    }

    fun setOptIn(on: Boolean) {
        val base = optIn ?: return
        // Ignores taps while a request is in flight, so two toggles never race and the rollback in
        // base stays valid.
        if (savingOptIn) return
        savingOptIn = true
        // The toggle flips before the server answers. base keeps the previous value for the
        // rollback below.
        optIn = base.copy(DirectBookingOptIn.Enabled(on)) // ottimistico
        scope.launch {
            attempt { setDirectBooking(api, on) }
                .onSuccess {
                    optIn = it
                    toast = BkToastData(
                        t(if (it.rental) "Vendita immediata attiva." else "Vendita immediata spenta."),
                        BkChipTone.Ok,
                    )
                    // rinfresca le impostazioni
                    attempt { fetchDirectSettings(api) }.onSuccess { settings = it }
                }
                .onFailure {
                    optIn = base // rollback
                    // A not-ready error leaves no opt-in to show. It clears optIn, which disables
                    // the toggle, and moves the status to NotReady.
                    if (DirectOptInLogic.isNotReady(it)) {
                        optIn = null
                        optInLoad = OptInLoad.NotReady
                        toast = BkToastData(t("Non ancora disponibile."), BkChipTone.Danger)
                    } else {
                        toast = BkToastData(it.userMessage(), BkChipTone.Danger)
                    }
                }
            // Runs after both branches, including after the extra settings fetch on success, so
            // the toggle stays locked until that fetch finishes.
            savingOptIn = false
        }
    }

    // Keyed on token, so a new token cancels any load still running and starts a fresh one.
    LaunchedEffect(token) { load() } // alla prima composizione e a ogni refresh

    // Until settings arrive, the lock note stays hidden and the toggle is not blocked on that
    // account.
    val directAllowed = settings?.directAllowed ?: true // default permissivo finché non carica
    // The return skips the rest of the profile, including the terms sheet and the confirm dialog.
    // ExternalFlow's callback clears extRoute to come back.
    extRoute?.let { ExternalFlow(it) { extRoute = null }; return }
    Box(modifier = Modifier.fillMaxSize()) {
        NccPage(
            onRefresh = { load() },
            header = { Text(t("Profilo")) },
        ) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(18.dp)) {
                    NccGroup {
                        InfoLine(t("Attività"), account.businessName ?: "—")
                        // Missing names are dropped, so an account with neither name shows an
                        // empty string, not the dash used elsewhere.
                        InfoLine(t("Referente"), listOfNotNull(account.firstName, account.lastName).joinToString(" "))
                        InfoLine(t("Email"), account.email ?: "—")
                        account.phone?.let { InfoLine(t("Telefono"), it) }
                        account.vatNumber?.let { InfoLine(t("Partita IVA"), it) }
                        account.pickupAddress?.let { InfoLine(t("Sede di ritiro"), it) }
                    }

                    NccSectionTitle(t("Vendita immediata"))
                    // Treats an unloaded opt-in as off.
                    val directOn = optIn?.rental == true
                    NccCard(modifier = Modifier.testTag("direct-section")) {
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            // An opt-in that is already on can always be switched off, even when
                            // direct sale is no longer allowed. Example: directAllowed false and
                            // directOn true gives enabled true; directAllowed false and directOn
                            // false gives enabled false.
                            val enabled = optIn != null && !savingOptIn && (directAllowed || directOn)
                            // Switching on only opens the confirmation dialog, and setOptIn(true)
                            // runs from its confirm button. Switching off calls setOptIn(false) at
                            // once.
                            ToggleRow(
                                title = t("Noleggi"),
                                checked = directOn,
                                onChange = { on -> if (enabled) { if (on) showDirectConfirm = true else setOptIn(false) } },
                                weight = FontWeight.Bold,
                                tag = "direct-toggle",
                                enabled = enabled,
                            )
                            when (val load = optInLoad) {
                                OptInLoad.Loading -> Loading()
                                OptInLoad.NotReady -> Box(Modifier.testTag("direct-not-ready")) {
                                    NoteRow(Icons.Filled.Schedule, t("Non ancora disponibile."))
                                }
                                is OptInLoad.Failed -> Box(Modifier.testTag("direct-error")) {
                                    NoteRow(Icons.Filled.ErrorOutline, load.message)
                                }
                                OptInLoad.Ready -> {
                                    Txt(
                                        text = if (directOn) t("Attiva: i clienti e le strutture partner prenotano e pagano subito, senza chiederti conferma.")
                                               else t("Spenta: ogni richiesta ti arriva come gara o richiesta da confermare."),
                                        size = 15, weight = FontWeight.SemiBold,
                                        color = if (directOn) BkColor.ok else BkColor.ink,
                                        modifier = Modifier.testTag(if (directOn) "direct-state-on" else "direct-state-off"),
                                    )
                                    // A blank explanation is skipped rather than shown as an empty
                                    // line.
                                    optIn?.explanation?.takeIf { it.isNotBlank() }?.let {
                                        Txt(text = it, size = 14, color = BkColor.muted, modifier = Modifier.testTag("direct-explanation"))
                                    }
                                }
                            }
                            if (!directAllowed) {
                                Box(Modifier.testTag("direct-locked")) {
                                    NoteRow(Icons.Filled.EventAvailable,
                                        t("La vendita diretta si attiva dopo 14 giorni di calendario tenuto in app."))
                                }
                                // Shows the start date only when the loaded settings carry
                                // calendarSince.
                                settings?.calendarSince?.let { since -> Txt(text = tf("Calendario tenuto in app dal %@.", Dates.short(since)), size = 13, color = BkColor.muted) }
                            }
                            // Soglia solo con vendita immediata attiva, consentita e impostazioni caricate.
                            if (directOn && directAllowed && settings != null) {
                                Txt(text = t("Con più anticipo di questa soglia il cliente prenota subito. Con meno, ricevi una richiesta da confermare entro 12 ore."), size = 14, color = BkColor.muted)
                                // Each pick saves at once through save(); there is no separate
                                // confirm step.
                                PickerRow(
                                    label = t("Soglia"), options = ThresholdOption.entries.map { it to it.title },
                                    selected = threshold, onSelect = { threshold = it; save() },
                                    testTag = "direct-threshold",
                                )
                            }
                        }
                    }

                    // Picking an entry sets extRoute, which replaces this page on the next
                    // recomposition.
                    ExternalSection { extRoute = it }

                    NccSectionTitle(t("Contratto di noleggio"))
                    NccButton(
                        t("Condizioni del contratto"), NccButtonStyle.Outline, Icons.Filled.Description,
                        modifier = Modifier.testTag("profile-contract-terms"),
                        onClick = { showTerms = true },
                    )

                    // In demo mode the button calls DemoMode.exit(). Otherwise it runs
                    // signOut in this screen's coroutine scope.
                    if (DemoMode.isActive) {
                        NccButton(
                            t("Esci dalla demo"), NccButtonStyle.Destructive,
                            modifier = Modifier.testTag("profile-exit-demo"),
                            onClick = { DemoMode.exit() },
                        )
                    } else {
                        NccButton(
                            t("Esci"), NccButtonStyle.Destructive,
                            modifier = Modifier.testTag("profile-logout"),
                            onClick = { signOut(scope, RentalAppGraph.auth) },
                        )
                    }

                    DeleteAccountButton()

                    Txt(
                        text = tf("SelviTro Rental %@", BuildConfig.VERSION_NAME),
                        size = 12, color = BkColor.faint, align = TextAlign.Center, modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
        // Drawn inside the Box over the page, so it floats above the list at the bottom.
        // Dismissing it clears toast, and the next message can then show.
        BkToast(
            data = toast, onDismiss = { toast = null },
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 12.dp),
        )
    }

    if (showTerms) ContractTermsSheet(onDismiss = { showTerms = false })

    if (showDirectConfirm) {
        // Dismissing or cancelling only closes the dialog, so the toggle stays off and no request
        // is sent.
        AlertDialog(
            onDismissRequest = { showDirectConfirm = false },
            confirmButton = {
                TextButton(
                    onClick = { showDirectConfirm = false; setOptIn(true) },
                    modifier = Modifier.testTag("direct-confirm"),
                ) { Text(t("Attiva")) }
            },
            dismissButton = { TextButton(onClick = { showDirectConfirm = false }) { Text(t("Annulla")) } },
            title = { Text(t("Attivare la vendita diretta?")) },
            text = { Text(t("I clienti e le strutture partner potranno prenotare l'intero catalogo — lo stesso degli altri gestori — e noleggiare subito, senza chiederti conferma, pagando in anticipo su SelviTro. Le prenotazioni accettate entrano nel calendario come qualunque altra. Puoi spegnerla quando vuoi.")) },
            containerColor = BkColor.card,
        )
    }
}

/**
 * Pulsante "Elimina account" con dialogo di conferma tramite password.
 */
@Composable
fun DeleteAccountButton() {
    // The request runs in this composable's own scope, separate from ProfileScreen's.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    var showDialog by remember { mutableStateOf(false) }
    var password by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    // Set once the server answers successfully. It also disables the send button, so the same
    // dialog cannot send a second request.
    var requested by remember { mutableStateOf<String?>(null) } // messaggio a esito raggiunto
    var busy by remember { mutableStateOf(false) }

    // Each open clears the password, the error and any earlier outcome before the dialog shows.
    NccButton(
        t("Elimina account"), NccButtonStyle.Text,
        modifier = Modifier.testTag("account-delete"),
        onClick = { password = ""; error = null; requested = null; showDialog = true },
    )
    // The dialog is composed only while showDialog is true.
    if (!showDialog) return
    // While a request runs, both outside dismissal and Annulla are blocked, so the dialog cannot
    // close in the middle of a call.
    AlertDialog(
        onDismissRequest = { if (!busy) showDialog = false },
        confirmButton = {
            TextButton(
                onClick = {
                    busy = true; error = null
                    scope.launch {
                        // A response with status "deleted" shows the completed message. Any other
                        // status shows the pending-request message.
                        attempt { DataRefresh.deleteAccount(context, password) }
                            .onSuccess {
                                requested = if (it.status == "deleted")
                                    t("Account eliminato. Grazie di aver usato SelviTro.")
                                else
                                    t("Richiesta inviata. Finché restano richieste o noleggi in corso tratteniamo il mezzo.")
                            }
                            .onFailure { error = it.userMessage() }
                        // Cleared after either outcome, which enables Annulla again. Send stays
                        // enabled only after a failure, when requested is still null.
                        busy = false
                    }
                },
                enabled = !busy && password.isNotBlank() && requested == null,
            ) { Text(t("Invia richiesta")) }
        },
        dismissButton = { TextButton(onClick = { showDialog = false }, enabled = !busy) { Text(t("Annulla")) } },
        title = { Text(t("Eliminare l'account?")) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Txt(
                    text = t("Modelli, foto dei mezzi, calendario e dati personali vengono cancellati per sempre. Non si può annullare. Con richieste o noleggi ancora aperti l'eliminazione si ferma: scrivi a SelviTro."),
                    size = 14, color = BkColor.muted,
                )
                FieldBox(
                    label = t("Password"), value = password, onChange = { password = it },
                    masked = true, tag = "account-delete-password",
                )
                // The error and the outcome notice appear under the password field inside the same
                // dialog.
                error?.let { ErrorText(it, tag = "account-delete-error") }
                requested?.let { NccNotice(NccNoticeTone.Ok, it, modifier = Modifier.testTag("account-delete-requested")) }
            }
        },
        containerColor = BkColor.card,
    )
}
