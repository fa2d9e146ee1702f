/*
 * The booking detail of a request: the request and its model, the answer while it is open, the
 * voucher, the contract (send, documents review, on-site signature, PDF) and the handovers with
 * their reports, and the chat with the customer. The check-in and check-out open the handover
 * screen in its place.
 */
package it.selvitro.rental.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Draw
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil.compose.AsyncImage
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkToast
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.v2.NccButton
import it.selvitro.core.design.v2.NccButtonStyle
import it.selvitro.core.design.v2.NccCard
import it.selvitro.core.design.v2.NccGroup
import it.selvitro.core.design.v2.NccPage
import it.selvitro.core.design.v2.NccPill
import it.selvitro.core.design.v2.NccSectionTitle
import it.selvitro.rental.RentalAppGraph
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.ComposedContract
import it.selvitro.rental.data.ContractLogic
import it.selvitro.rental.data.DataRefresh
import it.selvitro.rental.data.Dates
import it.selvitro.rental.data.GroupRental
import it.selvitro.rental.data.Handover
import it.selvitro.rental.data.HandoverLogic
import it.selvitro.rental.data.HandoverPair
import it.selvitro.rental.data.Money
import it.selvitro.rental.data.RentalContract
import it.selvitro.rental.data.RentalModel
import it.selvitro.rental.data.RentalRequest
import it.selvitro.rental.data.RentalVoucher
import it.selvitro.rental.data.RequestState
import it.selvitro.rental.data.RequestsLogic
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.t
import it.selvitro.rental.data.tf
import it.selvitro.rental.data.userMessage
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Marks a PDF bundled among the app's assets rather than a remote one; openPdf strips it to get
 * the asset path it opens.
 */
private const val ASSET_PREFIX = "file:///android_asset/"

/**
 * Loads the request (from the requests list), its model and chat thread, and once the deposit is
 * paid its voucher, handovers and contract. Only a failed or unknown request is an error; the
 * other parts stay empty when they can't be had.
 */
internal suspend fun loadBookingDetail(
    loading: MutableState<Boolean>,
    api: ApiClient,
    requestId: String,
    request: MutableState<RentalRequest?>,
    error: MutableState<String?>,
    model: MutableState<RentalModel?>,
    threadId: MutableState<String?>,
    voucher: MutableState<RentalVoucher?>,
    handovers: MutableState<HandoverPair?>,
    contract: MutableState<RentalContract?>,
) {
    // Raised for the whole chain of requests below and lowered once at the end, whether the
    // request was found, not found or the list call failed.
    loading.value = true
    // The full requests list is fetched and searched by id, so a request missing from that list
    // reads as not found.
    attempt { api.requests() }
        .onSuccess { list ->
            val r = list.firstOrNull { it.id == requestId }
            // Request is not cleared here, so a request shown earlier stays on screen; the screen
            // shows this message only while no request has been loaded (see the r == null branch
            // of the page).
            if (r == null) {
                error.value = t("Richiesta non trovata.")
            } else {
                // Matched on the request's model id. A failed models call or no match writes null,
                // replacing any model loaded before.
                model.value = attempt { api.models() }.getOrNull()?.firstOrNull { it.id == r.model?.id }
                // The thread whose bookingId equals the request id; null hides the chat button
                // further down.
                threadId.value = attempt { api.threads() }.getOrNull()?.firstOrNull { it.bookingId == r.id }?.id
                // For an unpaid request these three states are not touched, so they keep whatever
                // an earlier load left in them.
                if (r.paid) {
                    // Each of these calls is wrapped on its own: one failing writes null for that
                    // part only and does not stop the others.
                    voucher.value = attempt { api.voucher(r.id) }.getOrNull()
                    handovers.value = attempt { api.handovers(r.id) }.getOrNull()
                    contract.value = attempt { api.contract(r.id) }.getOrNull()
                }
                // The request comes last, so the page shows once with all its parts.
                request.value = r
                // Clears a message left by an earlier failed load, so a successful reload also
                // stops the retry view.
                error.value = null
            }
        }
        .onFailure { error.value = it.userMessage() }
    loading.value = false
}

/**
 * Opens a contract or handover-report PDF at [url] in the device's PDF viewer; [localPdf] keeps
 * the title and the Uri opened. A demo PDF among the app's assets is copied to the cache first, so
 * the viewer can read it through the app's FileProvider.
 */
internal suspend fun openPdf(
    localPdf: MutableState<Pair<String, String>?>,
    context: Context,
    toast: (BkToastData) -> Unit,
    url: String,
    title: String,
) {
    // Any other URL is parsed as it stands and handed to the viewer. An asset is read and copied
    // on the IO dispatcher, because reading the asset and writing the file both block.
    val uri = if (!url.startsWith(ASSET_PREFIX)) Uri.parse(url) else withContext(Dispatchers.IO) {
        val name = url.removePrefix(ASSET_PREFIX)
        // The photos folder under the cache dir is created if missing; the file takes only the
        // last path segment, so assets with the same file name in different folders share one
        // cache file.
        val file = File(File(context.cacheDir, "photos").apply { mkdirs() }, name.substringAfterLast('/'))
        // use closes both streams even when the copy throws; an existing file of that name is
        // overwritten.
        context.assets.open(name).use { input -> file.outputStream().use { input.copyTo(it) } }
        // FileProvider only hands out a Uri for a file under a path configured for this authority,
        // the package name plus .files; otherwise getUriForFile throws.
        FileProvider.getUriForFile(context, "${context.packageName}.files", file)
    }
    // Written before the viewer is started, so it holds this title and Uri even when no viewer is
    // found.
    localPdf.value = title to uri.toString()
    // The read grant lets the viewer open the content Uri of a cached asset; NEW_TASK lets
    // startActivity run from a context that is not an activity.
    val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf")
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // Only a missing viewer is caught and turned into a danger toast; any other exception from
    // startActivity reaches the caller.
    try {
        context.startActivity(view)
    } catch (e: ActivityNotFoundException) {
        toast(BkToastData(t("Nessuna app per aprire il PDF."), BkChipTone.Danger))
    }
}

/**
 * The when has no else, so it must list every RequestState; a new state needs its own label here
 * before this compiles.
 */
private fun stateLabel(s: RequestState): String = t(
    when (s) {
        RequestState.Open -> "Da rispondere"
        RequestState.AwaitingDeposit -> "In attesa di acconto"
        RequestState.Confirmed -> "Confermata"
        RequestState.Escalated -> "Passata a SelviTro"
        RequestState.Closed -> "Chiusa"
    },
)

/**
 * Each part of the detail lives in its own remembered state, filled by the load object; the flags
 * handoverKind, reviewing and signing swap the page for the handover screen or put a sheet over
 * it.
 */
@Composable
internal fun BookingDetailScreen(requestId: String, onBack: () -> Unit, onOpenThread: (String) -> Unit) {
    val api = RentalAppGraph.api
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A key of the load effect below, so each new token value reloads the whole detail.
    val token by DataRefresh.token.collectAsStateWithLifecycle()
    val loading = remember { mutableStateOf(false) }
    val request = remember { mutableStateOf<RentalRequest?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val model = remember { mutableStateOf<RentalModel?>(null) }
    val threadId = remember { mutableStateOf<String?>(null) }
    val voucher = remember { mutableStateOf<RentalVoucher?>(null) }
    val handovers = remember { mutableStateOf<HandoverPair?>(null) }
    val contract = remember { mutableStateOf<RentalContract?>(null) }
    val toast = remember { mutableStateOf<BkToastData?>(null) }
    // Shared by the accept and decline buttons and the contract send button, so while one of them
    // runs all three are disabled.
    val busy = remember { mutableStateOf(false) }
    val localPdf = remember { mutableStateOf<Pair<String, String>?>(null) }
    // Holds check_in or check_out while a handover is open, and null otherwise.
    var handoverKind by remember { mutableStateOf<String?>(null) }
    var reviewing by remember { mutableStateOf(false) }
    var signing by remember { mutableStateOf(false) }
    // Rebuilt on each recomposition from the same remembered states; the effect, pull-to-refresh
    // and the retry button all call invoke on it, so every load writes into these states.
    val load = BookingDetailLoad(loading, api, requestId, request, error, model, threadId, voucher, handovers, contract)
    // Runs on first composition and again when the request id or the refresh token changes; a
    // change cancels a load still running.
    LaunchedEffect(requestId, token) { load.invoke() }
    // Registered before the early return below, so it stays in the composition while the handover
    // screen is shown as well.
    BackHandler(onBack = onBack)

    val r = request.value
    val c = contract.value
    val pair = handovers.value
    // Takes effect only once a request is loaded. It passes the check-in handover for check_in and
    // the check-out one for any other kind; the close callback sets the kind back to null, which
    // brings the detail back. The return skips the page, the toast and both sheets.
    if (r != null) handoverKind?.let { kind ->
        HandoverScreen(r, kind, model.value, if (kind == "check_in") pair?.checkIn else pair?.checkOut) { handoverKind = null }
        return
    }
    val showToast: (BkToastData) -> Unit = { toast.value = it }

    // A Box, so the toast can sit over the bottom of the page.
    Box(Modifier.fillMaxSize()) {
        // The header ref is empty until the first request is loaded.
        NccPage(onRefresh = { load.invoke() }, header = { PushHeader(r?.ref.orEmpty(), t("Richiesta"), onBack) }) {
            // Before a request is loaded only a retry view or a loading view appears;
            // return@NccPage stops the list builder so no other item is added.
            if (r == null) {
                item { error.value?.let { LoadError(it) { scope.launch { load.invoke() } } } ?: Loading() }
                return@NccPage
            }
            item { RequestPart(r, model.value) }
            // The accept and decline buttons show only while the request is open.
            if (r.state == RequestState.Open) item {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    NccButton(t("Accetta"), NccButtonStyle.Navy, Icons.Filled.Check, Modifier.testTag("booking-accept"), enabled = !busy.value) {
                        // Set before launching so a second tap can't start another answer; it is
                        // cleared once the answer call returns.
                        busy.value = true
                        scope.launch { AnswerToast(api, r.id, true, toast).invoke(); busy.value = false }
                    }
                    NccButton(t("Rifiuta"), NccButtonStyle.DestructiveOutline, Icons.Filled.Close, Modifier.testTag("booking-decline"), enabled = !busy.value) {
                        busy.value = true
                        scope.launch { AnswerToast(api, r.id, false, toast).invoke(); busy.value = false }
                    }
                }
            }
            // Unlike the contract and handover parts, the voucher is not gated on paid here; it
            // shows whenever one is loaded.
            voucher.value?.let { v -> item { VoucherPart(v) } }
            // Added even when the contract is null, in which case ContractPart shows only its
            // not-available note.
            if (r.paid) item {
                ContractPart(
                    c, busy.value,
                    onSend = {
                        busy.value = true
                        scope.launch { sendContract(api, r, { contract.value = it }, showToast, busy) }
                    },
                    onReview = { reviewing = true },
                    onSign = { signing = true },
                    onPdf = { scope.launch { openContractPdf(api, r, localPdf, context, showToast) } },
                    onReport = { h -> scope.launch { openHandoverReport(api, r, h, localPdf, context, showToast) } },
                )
            }
            // Choosing a handover sets handoverKind, which on the next composition swaps the whole
            // page for the handover screen.
            if (r.paid) item { HandoverPart(r, pair) { handoverKind = it } }
            threadId.value?.let { id ->
                item {
                    NccButton(t("Scrivi al cliente"), NccButtonStyle.Outline, Icons.AutoMirrored.Filled.Chat, Modifier.testTag("booking-chat")) { onOpenThread(id) }
                }
            }
        }
        // Dismissing the toast clears the state, so the next message shows on its own.
        BkToast(toast.value, { toast.value = null }, Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp))
    }

    // Needs a loaded request and contract as well as the flag; a verify or reject replaces the
    // contract through the setter, and closing resets the flag.
    if (r != null && c != null && reviewing) {
        DocumentsReviewSheet(r, c, { contract.value = it }) { reviewing = false }
    }
    // The signing sheet also needs the composed contract text; with the flag set but no text, no
    // sheet appears, matching the sign button, which ContractPart shows only when that text
    // exists.
    val composed = c?.contract
    if (r != null && c != null && composed != null && signing) {
        OnsiteSignSheet(r, c, composed, { contract.value = it }) { signing = false }
    }
}

/** The request and its model: state, period, vehicles, customer, money and the customer's message. */
@Composable
private fun RequestPart(r: RentalRequest, model: RentalModel?) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The Ok tone is used only for a confirmed request; every other state is amber.
        NccPill(stateLabel(r.state), if (r.state == RequestState.Confirmed) BkChipTone.Ok else BkChipTone.Amber)
        NccCard(Modifier.testTag("booking-model")) {
            model?.images?.firstOrNull()?.let { url ->
                AsyncImage(
                    model = url, contentDescription = null, contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxWidth().height(140.dp).clip(RoundedCornerShape(10.dp)),
                )
            }
            // The request's own model name comes first, then the loaded model's name, then a
            // generic label.
            Txt(r.model?.name ?: model?.name ?: t("Mezzo"), 20, FontWeight.Bold)
            model?.let { m -> Txt(m.vehicleKind.title, 15, color = BkColor.muted) }
            // The plate is the model's plate whose id equals the request's unitId; no match shows
            // no plate line.
            model?.plates?.firstOrNull { it.id == r.unitId }?.let { Txt(tf("Targa %@", it.plate), 15, FontWeight.SemiBold) }
            GroupRental.line(r, listOfNotNull(model))?.let { Txt(it, 15, color = BkColor.muted) }
        }
        // Apart from period and duration, each line shows only when its value is present.
        NccGroup {
            InfoLine(t("Periodo"), RequestsLogic.periodLine(r))
            InfoLine(t("Durata"), RequestsLogic.durationLabel(r))
            r.guests?.let { InfoLine(t("Persone"), it.toString()) }
            r.guestName?.let { InfoLine(t("Cliente"), it) }
            RequestsLogic.visiblePhone(r)?.let { InfoLine(t("Telefono"), it) }
            RequestsLogic.visibleEmail(r)?.let { InfoLine(t("Email"), it) }
            r.delivery?.label?.let { InfoLine(t("Consegna"), it) }
            r.net?.let { InfoLine(t("Netto per te"), Money.euro(it)) }
            r.balanceToCollect?.let { InfoLine(t("Da incassare al ritiro"), Money.euro(it)) }
        }
        // Blank messages are hidden; others show in guillemets and italics.
        r.message?.takeIf { it.isNotBlank() }?.let { Txt("«$it»", 15, italic = true) }
    }
}

/** The voucher the customer has: service, dates and times, meeting point and notes. */
@Composable
private fun VoucherPart(v: RentalVoucher) {
    Column(Modifier.testTag("booking-voucher"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        NccSectionTitle(t("Voucher"))
        NccGroup {
            InfoLine(t("Servizio"), v.serviceTitle)
            // Date and time are shown as received, joined by a space.
            InfoLine(t("Ritiro"), "${v.date} ${v.time}")
            InfoLine(t("Riconsegna"), "${v.dateEnd} ${v.returnTime}")
            InfoLine(t("Punto d'incontro"), v.meetingPoint)
        }
        v.info.forEach { NoteRow(Icons.Filled.Info, it) }
    }
}

/** The contract's state and what can be done with it now. */
@Composable
private fun ContractPart(
    c: RentalContract?,
    busy: Boolean,
    onSend: () -> Unit,
    onReview: () -> Unit,
    onSign: () -> Unit,
    onPdf: () -> Unit,
    onReport: (RentalContract.HandoverReport) -> Unit,
) {
    Column(Modifier.testTag("booking-contract"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        NccSectionTitle(t("Contratto"))
        if (c == null) {
            NoteRow(Icons.Filled.Info, t("Il contratto non è ancora disponibile."))
            // With no contract, only the section title and the note appear.
            return@Column
        }
        NccGroup {
            InfoLine(t("Documenti"), ContractLogic.documentsLabel(c.documentsStatus))
            InfoLine(t("Contratto"), ContractLogic.contractLabel(c.contractStatus))
            // The signer's name shows only once the contract is signed.
            c.signerName?.takeIf { c.isSigned }?.let { InfoLine(t("Firmato da"), it) }
        }
        c.rejectReason?.let { NoteRow(Icons.Filled.Warning, tf("Documenti rifiutati: %@", it)) }
        // These flags are nullable; only true shows a button, and null is treated like false.
        if (c.canSend == true) {
            // A sendCount above 0 picks the resend label; a null count counts as 0. While busy the
            // button is disabled and shows its loading state.
            NccButton(
                t(if ((c.sendCount ?: 0) > 0) "Invia di nuovo il contratto" else "Invia il contratto"),
                NccButtonStyle.Navy, Icons.AutoMirrored.Filled.Send, Modifier.testTag("contract-send"),
                enabled = !busy, loading = busy, onClick = onSend,
            )
        }
        if (c.canReview == true) {
            NccButton(t("Controlla i documenti"), NccButtonStyle.Outline, Icons.Filled.VerifiedUser, Modifier.testTag("contract-review"), onClick = onReview)
        }
        // The sign button also needs the composed contract text, the same condition the screen
        // checks before opening the signing sheet.
        if (c.canSignOnsite == true && c.contract != null) {
            NccButton(t("Firma sul posto"), NccButtonStyle.Outline, Icons.Filled.Draw, Modifier.testTag("contract-sign"), onClick = onSign)
        }
        if (c.pdfAvailable == true) {
            NccButton(t("Contratto"), NccButtonStyle.Outline, Icons.Filled.Description, Modifier.testTag("contract-pdf"), onClick = onPdf)
        }
        // One report button per handover; any kind other than check_in gets the return-report
        // label, and the test tag carries the kind.
        c.handovers.forEach { h ->
            NccButton(
                t(if (h.kind == "check_in") "Verbale di consegna (PDF)" else "Verbale di riconsegna (PDF)"),
                NccButtonStyle.Outline, Icons.Filled.Description, Modifier.testTag("handover-report-${h.kind}"),
            ) { onReport(h) }
        }
    }
}

/** Check-in and check-out: their state, the km driven, and the one that can be done now. */
@Composable
private fun HandoverPart(r: RentalRequest, pair: HandoverPair?, onOpen: (String) -> Unit) {
    val checkIn = pair?.checkIn
    val checkOut = pair?.checkOut
    // With no handover it reads to do, with no customer acknowledgement it reads open; otherwise
    // closed, followed by km and fuel when present, so km 120 with no fuel level gives Chiuso ·
    // 120 km.
    fun state(h: Handover?): String = when {
        h == null -> t("Da fare")
        h.customerAckAt == null -> t("Aperto")
        else -> listOfNotNull(t("Chiuso"), h.km?.let { tf("%d km", it) }, h.fuelLevel?.let { HandoverLogic.fuelLabel(it) }).joinToString(" · ")
    }
    Column(Modifier.testTag("booking-handovers"), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        NccSectionTitle(t("Consegna e riconsegna"))
        NccGroup {
            InfoLine(t("Check-in"), state(checkIn))
            InfoLine(t("Check-out"), state(checkOut))
            // The km row shows only when HandoverLogic gives a value for the two handovers.
            HandoverLogic.kmDriven(checkIn, checkOut)?.let { InfoLine(t("Km percorsi"), it.toString()) }
        }
        // The damages noted at each closed handover, with their photos.
        listOfNotNull(checkIn, checkOut).filter { it.customerAckAt != null && !it.damages.isNullOrEmpty() }.forEach { h ->
            DamageList(h.damages.orEmpty(), tag = "handover-${h.kind}-damage")
        }
        when {
            // The first true branch wins, and && binds tighter than ||: a check-in can start when
            // none exists and today allows it, or resume when one exists without acknowledgement.
            // A missing check-in that today doesn't allow gets the note instead. The check-out
            // button appears only after an acknowledged check-in, and once both are acknowledged
            // no button shows.
            checkIn == null && HandoverLogic.canCheckIn(r, Dates.today()) || checkIn != null && checkIn.customerAckAt == null ->
                NccButton(t("Check-in"), NccButtonStyle.Navy, Icons.Filled.Key, Modifier.testTag("handover-check_in")) { onOpen("check_in") }
            checkIn == null ->
                NoteRow(Icons.Filled.Info, t("Il check-in si fa il giorno del ritiro o il giorno prima."))
            checkOut == null || checkOut.customerAckAt == null ->
                NccButton(t("Check-out"), NccButtonStyle.Navy, Icons.Filled.Key, Modifier.testTag("handover-check_out")) { onOpen("check_out") }
        }
    }
}

/** The customer's documents and licence, to verify them or reject them with a reason for the customer. */
@Composable
private fun DocumentsReviewSheet(r: RentalRequest, c: RentalContract, onChange: (RentalContract) -> Unit, onClose: () -> Unit) {
    val api = RentalAppGraph.api
    val scope = rememberCoroutineScope()
    // The same reason state goes to documentsReviewAct for both actions; it is not checked for
    // emptiness here.
    val reason = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    // On success the new contract replaces the screen's one, DataRefresh is bumped and the sheet
    // closes; on failure the message shows and the sheet stays open. busy is cleared in both
    // cases.
    fun act(action: String) {
        busy = true
        error.value = null
        scope.launch {
            attempt { documentsReviewAct(api, r, action, reason) }
                .onSuccess { onChange(it); DataRefresh.bump(); onClose() }
                .onFailure { error.value = it.userMessage() }
            busy = false
        }
    }
    SheetFrame(t("Documenti del cliente"), onClose) {
        // A document without a URL shows only its kind label.
        c.documents.forEach { d ->
            Txt(ContractLogic.kindLabel(d.kind), 15, FontWeight.SemiBold)
            d.url?.let { url ->
                AsyncImage(
                    model = url, contentDescription = ContractLogic.kindLabel(d.kind), contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxWidth().height(160.dp).clip(RoundedCornerShape(10.dp)),
                )
            }
        }
        c.licence?.let { l ->
            NccGroup {
                InfoLine(t("Intestatario"), l.holderName)
                InfoLine(t("Numero"), l.number)
                InfoLine(t("Categorie"), l.categories.joinToString(", "))
                InfoLine(t("Scadenza"), ContractLogic.fullDate(l.expiry))
                InfoLine(t("Data di nascita"), ContractLogic.fullDate(l.birthDate))
            }
        }
        // One warning row for each check code the contract carries.
        c.checks.forEach { NoteRow(Icons.Filled.Warning, ContractLogic.checkLabel(it.code)) }
        NccButton(t("Documenti validi"), NccButtonStyle.Navy, Icons.Filled.Check, Modifier.testTag("documents-verify"), enabled = !busy) { act("verify") }
        FieldBox(
            t("Motivo del rifiuto"), reason.value, { reason.value = it },
            placeholder = t("Es. la foto della patente è sfocata"), minHeight = 80, tag = "documents-reason",
        )
        NccButton(t("Rifiuta i documenti"), NccButtonStyle.DestructiveOutline, Icons.Filled.Close, Modifier.testTag("documents-reject"), enabled = !busy) { act("reject") }
        error.value?.let { ErrorText(it, "documents-error") }
    }
}

/** The contract text for the customer to read and sign on this device. */
@Composable
private fun OnsiteSignSheet(r: RentalRequest, c: RentalContract, composed: ComposedContract, onChange: (RentalContract) -> Unit, onClose: () -> Unit) {
    val api = RentalAppGraph.api
    val scope = rememberCoroutineScope()
    // Remembered, so the strokes drawn survive recompositions until the sheet leaves composition
    // or they are cleared.
    val signature = remember { SignatureState() }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    SheetFrame(composed.title ?: t("Contratto"), onClose) {
        composed.clauses.forEach { clause ->
            clause.title?.let { Txt(it, 15, FontWeight.Bold) }
            Txt(clause.body, 14)
        }
        Txt(tf("Firma di %@", r.guestName.orEmpty()), 15, FontWeight.SemiBold)
        SignaturePad(signature, Modifier.testTag("sign-pad"))
        // Emptying the strokes also disables the confirm button below, whose enabled state needs
        // at least one stroke.
        NccButton(t("Cancella la firma"), NccButtonStyle.Text, modifier = Modifier.testTag("sign-clear")) { signature.strokes.clear() }
        error.value?.let { ErrorText(it, "sign-error") }
        NccButton(
            t("Firma e conferma"), NccButtonStyle.Navy, Icons.Filled.Draw, Modifier.testTag("sign-confirm"),
            enabled = signature.strokes.isNotEmpty() && !busy.value, loading = busy.value,
        ) {
            busy.value = true
            error.value = null
            // Encoded in the click handler before launching, so the saved image holds the strokes
            // as they were at the tap.
            val png = signature.pngBase64()
            // onsiteSignSave receives the error and busy states together with onChange and
            // onClose.
            scope.launch { onsiteSignSave(api, r, png, composed, c, onChange, onClose, error, busy) }
        }
    }
}
