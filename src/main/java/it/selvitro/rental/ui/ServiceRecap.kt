/*
 * Renders a recap card that lists a set of services and offers actions based on the recap's
 * status, plus a bottom sheet for reporting a problem on one of those services. Both composables
 * follow the same request flow: a busy flag blocks repeat taps, the call is launched in a
 * remembered coroutine scope, and the updated recap goes back to the caller on success. On failure
 * they show a user message, and for a 409 "superseded" response they also call onStale. The card
 * opens the sheet by setting problemOpen, and the sheet clears that flag through onClose after a
 * successful send or a dismissal.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.v2.NccButton
import it.selvitro.core.design.v2.NccButtonStyle
import it.selvitro.core.design.v2.NccColor
import it.selvitro.core.design.v2.NccSheet
import it.selvitro.rental.RentalAppGraph
import it.selvitro.rental.data.ApiError
import it.selvitro.rental.data.RecapLogic
import it.selvitro.rental.data.RecapService
import it.selvitro.rental.data.RecapWords
import it.selvitro.rental.data.RequestsLogic
import it.selvitro.rental.data.ServiceRecap
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.t
import it.selvitro.rental.data.userMessage
import kotlinx.coroutines.launch

/**
 * True only for an HTTP error with status 409 and code "superseded". Callers still show the error
 * message in that case and additionally call onStale, so the owner can react to the recap having
 * been replaced; any other failure only sets the message.
 */
private fun isSuperseded(e: Throwable) =
    e is ApiError.Http && e.status == 409 && e.code == "superseded"

/** The same test in extension form, for submitRecapProblem. */
@JvmName("isSupersededError")
internal fun Throwable.isSuperseded() = isSuperseded(this)


/**
 * Card for one recap. sentAt is shown below the card when RequestsLogic.instant can read it.
 * onUpdate receives the recap returned by an acknowledgement or a problem report. onStale is
 * called when either request fails as superseded.
 */
@Composable
fun RecapCard(
    recap: ServiceRecap,
    sentAt: String,
    onUpdate: (ServiceRecap) -> Unit,
    onStale: () -> Unit,
) {
    val api = RentalAppGraph.api
    val scope = rememberCoroutineScope()
    // A superseded recap is never answerable, even when canAnswer is true. canAnswer must be
    // exactly true, so null hides the action buttons just as false does.
    val superseded = recap.status == "superseded"
    val answerable = recap.canAnswer == true && !superseded
    // These are remembered without a key, so they persist across recompositions even when a
    // different recap value is passed in.
    var acking by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var problemOpen by remember { mutableStateOf(false) }

    // Returns immediately while a request is in flight, so repeated taps on Ricevuto or Riprova
    // launch only one request. The old error is cleared before the call starts, which hides the
    // error block and its retry button until this attempt fails.
    fun ack() {
        if (acking) return
        acking = true; error = null
        scope.launch {
            val res = attempt { ackRequest(api, recap) }
            res.onSuccess(onUpdate)
            res.onFailure {
                error = userMessage(it)
                // The message is set before onStale, so the card shows why it went stale even if
                // the owner refreshes it.
                if (isSuperseded(it)) onStale()
            }
            // Reset after both outcomes, which re-enables the buttons that depend on acking.
            acking = false
        }
    }

    // One shape is used for both background and border so the outline follows the same rounded
    // corners.
    val card = RoundedCornerShape(16.dp)

    Column(
        Modifier.fillMaxWidth().testTag("recap-card"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // A superseded card stays visible but is dimmed to 60% opacity. The sent-time line sits
        // outside this column and is not dimmed.
        Column(
            Modifier
                .fillMaxWidth()
                .alpha(if (superseded) 0.6f else 1f)
                .background(BkColor.card, card)
                .border(1.dp, BkColor.line, card)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // intestazione
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // Fixed label at 13sp above the title and subtitle, which RecapLogic derives from
                // the recap.
                Txt("AcmeRent", 13, FontWeight.SemiBold, BkColor.azure)
                Txt(RecapLogic.title(recap), 20, FontWeight.Bold)
                Txt(RecapLogic.subtitle(recap), 15, color = BkColor.muted)
            }

            // servizi
            recap.services.forEach { service ->
                Hair()
                // Each service is preceded by a divider, and one more closes the list. Three
                // services give four dividers; an empty list still draws one.
                ServiceRow(service)
            }
            Hair()

            // errore
            error?.let { msg ->
                Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                    Txt(
                        msg, 14, FontWeight.SemiBold, BkColor.danger,
                        modifier = Modifier.fillMaxWidth().testTag("recap-error"),
                        align = TextAlign.Center,
                    )
                    // Retry appears only while the recap is pending and answerable. For any other
                    // status the message is shown without a button. Retry calls the same ack(), so
                    // the in-flight guard still applies.
                    if (answerable && recap.status == "pending") {
                        NccButton(t("Riprova"), NccButtonStyle.Text,
                            loading = acking,
                            modifier = Modifier.testTag("recap-retry"),
                            onClick = { ack() })
                    }
                }
            }

            // contenuto per stato
            when (recap.status) {
                "problem" -> {
                    // A null status text becomes an empty string, leaving only the warning icon in
                    // the bar.
                    StatusBar(
                        RecapLogic.statusText(recap) ?: "",
                        Icons.Filled.Warning, NccColor.amberText, BkColor.amberBg,
                    )
                    // Problems with a null or blank note are skipped entirely. A service label is
                    // shown only when a service with the problem's serviceId exists; otherwise the
                    // note appears alone.
                    recap.problems.orEmpty().forEach { p ->
                        val note = p.note?.takeIf { it.isNotBlank() } ?: return@forEach
                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            recap.services.firstOrNull { it.id == p.serviceId }
                                ?.let { Txt(RecapLogic.pickLabel(it), 13, FontWeight.SemiBold) }
                            Txt(note, 14, color = BkColor.muted)
                        }
                    }
                    // In the problem state the user can open the same sheet again to report a
                    // further problem.
                    if (answerable) NccButton(
                        t("Segnalo un altro problema"), NccButtonStyle.Text,
                        modifier = Modifier.testTag("recap-problem"),
                        onClick = { problemOpen = true },
                    )
                }
                "acknowledged" -> {
                    StatusBar(
                        RecapLogic.statusText(recap) ?: "",
                        Icons.Filled.Check, NccColor.okInk, BkColor.okBg,
                    )
                    // After an acknowledgement a problem can still be reported while the recap
                    // remains answerable.
                    if (answerable) NccButton(
                        t("Segnalo un problema"), NccButtonStyle.Text,
                        modifier = Modifier.testTag("recap-problem"),
                        onClick = { problemOpen = true },
                    )
                }
                "superseded" -> {
                    // The superseded state shows only its status bar and offers no actions.
                    StatusBar(
                        RecapLogic.statusText(recap) ?: "",
                        Icons.Filled.Sync, BkColor.muted, BkColor.card2,
                    )
                }
                else -> if (answerable) Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Reached for "pending" and for any status not matched above. The spinner
                    // follows acking.
                    NccButton(
                        t("Ricevuto"), NccButtonStyle.Azure,
                        icon = Icons.Filled.Check,
                        loading = acking,
                        modifier = Modifier.testTag("recap-ack"),
                        onClick = { ack() },
                    )
                    // Disabled while the acknowledgement runs, so the sheet cannot start a second
                    // request alongside it.
                    NccButton(
                        t("Segnalo un problema"), NccButtonStyle.Outline,
                        enabled = !acking,
                        modifier = Modifier.testTag("recap-problem"),
                        onClick = { problemOpen = true },
                    )
                }
            }

            // Optional footnote, centred across the card width.
            RecapLogic.footnote(recap)?.let {
                Txt(it, 13, color = BkColor.muted, align = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth())
            }
        }

        // orario di invio, sotto la scheda
        RequestsLogic.instant(sentAt)?.let {
            // Shown only when RequestsLogic.instant returns non-null, indented 4dp to line up with
            // the card edge.
            Txt(clock(it), 11, color = BkColor.muted,
                modifier = Modifier.padding(start = 4.dp))
        }
    }

    // Composed outside the card column and only while problemOpen is true. Its onClose resets the
    // flag, and it shares onUpdate and onStale with the card.
    if (problemOpen) RecapProblemSheet(recap, onUpdate, onStale) { problemOpen = false }
}

@Composable
private fun Hair() {
    // Full-width 1dp divider drawn in the line colour.
    Box(Modifier.fillMaxWidth().height(1.dp).background(BkColor.line))
}

/**
 * One service row: the time sits in a fixed column and the details stack beside it.
 */
@Composable
private fun ServiceRow(service: RecapService) {
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // The 54dp width keeps titles aligned across rows. A missing time shows an em dash, while
        // a missing title shows nothing.
        Txt(service.time ?: "—", 17, FontWeight.Bold, modifier = Modifier.width(54.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Txt(service.title ?: "", 16, FontWeight.SemiBold)
            service.lines.orEmpty().forEach { Txt(it, 14, color = BkColor.muted) }
            // RecapLogic.money yields a description and an optional alert. With an alert present
            // the text reads "desc · alert", and only the alert part is amber.
            RecapLogic.money(service)?.let { (desc, alert) ->
                Text(
                    buildAnnotatedString {
                        withStyle(SpanStyle(color = BkColor.ink)) { append(desc) }
                        if (alert != null) withStyle(SpanStyle(color = NccColor.amberText)) {
                            append(" · $alert")
                        }
                    },
                    style = TextStyle(fontSize = 14.sp, fontWeight = FontWeight.Bold),
                )
            }
        }
    }
}

/**
 * Centred row with the text followed by its icon, at least 48dp tall. The icon has no content
 * description, so the text carries the meaning.
 */
@Composable
private fun StatusBar(text: String, icon: ImageVector, ink: Color, fill: Color) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .background(fill, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Txt(text, 16, FontWeight.SemiBold, ink, Modifier.testTag("recap-status"))
        Icon(icon, null, Modifier.size(16.dp), tint = ink)
    }
}

/**
 * Sheet for reporting a problem on one service. onDone receives the updated recap, then onClose is
 * called. onStale handles the superseded conflict as in the card.
 */
@Composable
fun RecapProblemSheet(
    recap: ServiceRecap,
    onDone: (ServiceRecap) -> Unit,
    onStale: () -> Unit,
    onClose: () -> Unit,
) {
    val api = RentalAppGraph.api
    val scope = rememberCoroutineScope()
    // Preselected only when the recap has exactly one service. With zero or several services it
    // starts null and the user must pick one.
    var serviceId by remember { mutableStateOf(recap.services.singleOrNull()?.id) }
    var note by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Recomputed on every recomposition: a service must be chosen, RecapLogic.noteValid must
    // accept the note, and no request may be running. Input is cut to noteRange.last characters as
    // it is typed.
    val canSend = serviceId != null && RecapLogic.noteValid(note) && !busy

    // Dismissal is ignored while busy, so the sheet cannot close mid-request and leave its
    // coroutine reporting into a closed sheet.
    NccSheet(
        title = t("Segnalo un problema"),
        onDismiss = { if (!busy) onClose() },
        cancelLabel = t("Annulla"),
        content = {
            Txt(RecapWords.sheetIntro, 15, color = BkColor.muted)

            Txt(RecapWords.pickTitle, 14, FontWeight.SemiBold, BkColor.muted)
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Tapping a row selects that service. The semantics flag exposes the selection to
                // accessibility and tests, and each row's tag includes the service id.
                recap.services.forEach { service ->
                    val selected = serviceId == service.id
                    val shape = RoundedCornerShape(14.dp)
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clip(shape)
                            .background(if (selected) BkColor.azure.copy(alpha = 0.06f) else BkColor.card)
                            .border(if (selected) 1.5.dp else 1.dp,
                                if (selected) BkColor.azure else BkColor.line, shape)
                            .clickable { serviceId = service.id }
                            .semantics { this.selected = selected }
                            .padding(14.dp)
                            .testTag("recap-pick-${service.id}"),
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            if (selected) Icons.Filled.CheckCircle else Icons.Filled.RadioButtonUnchecked,
                            null, Modifier.size(22.dp),
                            tint = if (selected) BkColor.azure else BkColor.faint,
                        )
                        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                            Txt(RecapLogic.pickLabel(service), 16, FontWeight.SemiBold)
                            // The secondary line is shown only when pickSub is non-blank.
                            service.pickSub?.takeIf { it.isNotBlank() }?.let {
                                Txt(it, 14, color = BkColor.muted)
                            }
                        }
                    }
                }
            }

            // campo nota
            Txt(t("Cosa succede?"), 14, FontWeight.SemiBold, BkColor.muted)
            LongField(
                value = note,
                onChange = { note = it.take(RecapLogic.noteRange.last) },
                height = 110.dp,
                tag = "recap-note",
            )
            error?.let { ErrorText(it, tag = "recap-sheet-error") }
        },
        primary = {
            NccButton(
                t(if (error == null) "Invia a AcmeRent" else "Riprova"),
                NccButtonStyle.Azure,
                enabled = canSend,
                loading = busy,
                modifier = Modifier.testTag("recap-send"),
                onClick = {
                    val v = serviceId ?: return@NccButton
                    busy = true; error = null
                    scope.launch {
                        // Sends the service id captured when the button was tapped, together with
                        // the current note text.
                        val res = attempt { problemRequest(api, recap, v, note) }
                        // The parent receives the new recap before the sheet closes itself.
                        res.onSuccess {
                            onDone(it)
                            onClose()
                        }
                        // On failure the sheet stays open. The non-null error switches the button
                        // label to Riprova.
                        res.onFailure {
                            error = userMessage(it)
                            if (isSuperseded(it)) onStale()
                        }
                        // Cleared after both outcomes, which re-enables sending and dismissal.
                        busy = false
                    }
                },
            )
        },
    )
}
