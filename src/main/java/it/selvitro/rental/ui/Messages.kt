/*
 * The Messages tab: the thread list, which reports its unread count for the tab badge, and one
 * thread with its messages, the staff's service recaps as cards, and a field to answer. "Scrivi
 * allo staff" opens an empty thread whose first message goes to the staff thread. A thread id
 * handed in by a notification or a booking opens that thread once.
 */
package it.selvitro.rental.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.v2.NccButton
import it.selvitro.core.design.v2.NccButtonStyle
import it.selvitro.core.design.v2.NccEmptyState
import it.selvitro.core.design.v2.NccGroup
import it.selvitro.core.design.v2.NccHeader
import it.selvitro.core.design.v2.NccLeading
import it.selvitro.core.design.v2.NccListRow
import it.selvitro.core.design.v2.NccPage
import it.selvitro.core.design.v2.NccSeparator
import it.selvitro.rental.RentalAppGraph
import it.selvitro.rental.data.ChatDetail
import it.selvitro.rental.data.ChatMessage
import it.selvitro.rental.data.ChatThread
import it.selvitro.rental.data.DataRefresh
import it.selvitro.rental.data.Dates
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.t
import it.selvitro.rental.data.userMessage
import java.time.Instant
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/** The Rome wall-clock time of an instant, "HH:mm". */
internal fun clock(i: Instant): String =
    DateTimeFormatter.ofPattern("HH:mm").format(i.atZone(Dates.rome))

@Composable
fun MessagesScreen(onUnreadChanged: (Int) -> Unit, openThreadId: String?, onOpenThreadHandled: () -> Unit) {
    val api = RentalAppGraph.api
    var threads by remember { mutableStateOf<List<ChatThread>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // The thread on screen: its id, "" for a new message to the staff, null for the list.
    var open by rememberSaveable { mutableStateOf<String?>(null) }
    val token by DataRefresh.token.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()

    suspend fun reload() {
        attempt { api.threads() }
            .onSuccess { list ->
                threads = list; error = null
                onUnreadChanged(list.count { it.unread })
            }
            .onFailure { error = userMessage(it) }
    }
    // Coming back from a thread reloads the list, which that thread has marked read.
    LaunchedEffect(token, open) { if (open == null) reload() }
    LaunchedEffect(openThreadId) {
        openThreadId?.let { open = it; onOpenThreadHandled() }
    }

    open?.let { id ->
        ThreadScreen(id.ifEmpty { null }, onBack = { open = null }, onThread = { open = it })
        return
    }
    NccPage(onRefresh = { reload() }, header = ComposableSingletonsMessages.header) {
        item {
            NccButton(t("Scrivi allo staff"), NccButtonStyle.Outline, icon = Icons.Filled.Edit,
                modifier = Modifier.testTag("messages-new"), onClick = { open = "" })
        }
        val list = threads
        when {
            list == null && error != null -> item { LoadError(error.orEmpty()) { scope.launch { reload() } } }
            list == null -> item { Loading() }
            list.isEmpty() -> item {
                NccEmptyState(Icons.AutoMirrored.Outlined.Chat, t("Nessun messaggio"),
                    t("Qui trovi le conversazioni con i clienti e con lo staff."))
            }
            else -> item {
                NccGroup {
                    list.forEach { th ->
                        Box(Modifier.testTag("thread-${th.id}")) {
                            NccListRow(
                                leading = NccLeading.Avatar(th.title),
                                title = th.title,
                                subtitle = th.lastMessagePreview,
                                trailing = { ThreadTrailing(th) },
                                onClick = { open = th.id },
                            )
                        }
                    }
                }
            }
        }
    }
}

/** The time of the last message and, when unread, a dot. */
@Composable
private fun ThreadTrailing(th: ChatThread) {
    Column(horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Dates.clock(th.lastMessageAt)?.let { Txt(it, 12, color = BkColor.muted) }
        if (th.unread) Box(Modifier.size(10.dp).background(BkColor.azure, CircleShape).testTag("thread-unread-${th.id}"))
    }
}

/**
 * One thread; [threadId] null is a new conversation with the staff, and [onThread] gets the id
 * its first message was filed under.
 */
@Composable
private fun ThreadScreen(threadId: String?, onBack: () -> Unit, onThread: (String) -> Unit) {
    val api = RentalAppGraph.api
    val scope = rememberCoroutineScope()
    var detail by remember(threadId) { mutableStateOf<ChatDetail?>(null) }
    var error by remember(threadId) { mutableStateOf<String?>(null) }
    var draft by rememberSaveable(threadId) { mutableStateOf("") }
    var sending by remember { mutableStateOf(false) }
    val token by DataRefresh.token.collectAsStateWithLifecycle()
    val listState = rememberLazyListState()
    BackHandler(onBack = onBack)

    suspend fun reload() {
        val id = threadId ?: return
        attempt { api.chat(id) }
            .onSuccess { detail = it; error = null }
            .onFailure { error = userMessage(it) }
    }
    LaunchedEffect(threadId, token) { reload() }
    val messages = detail?.messages.orEmpty()
    LaunchedEffect(messages.size) { if (messages.isNotEmpty()) listState.scrollToItem(messages.size - 1) }

    fun send() {
        val text = draft.trim()
        if (text.isEmpty() || sending) return
        sending = true; error = null
        scope.launch {
            attempt { api.send(threadId, text) }
                .onSuccess { id ->
                    draft = ""
                    if (threadId == null && id != null) onThread(id) else reload()
                }
                .onFailure { error = userMessage(it) }
            sending = false
        }
    }

    Column(Modifier.fillMaxSize().background(BkColor.screen)) {
        NccHeader(
            detail?.title ?: t(if (threadId == null) "Nuovo messaggio allo staff" else "Messaggi"),
            onBack, loading = threadId != null && detail == null && error == null,
        )
        detail?.booking?.subtitle?.let {
            Txt(it, 13, FontWeight.SemiBold, BkColor.muted, Modifier.padding(start = 20.dp, bottom = 6.dp))
        }
        NccSeparator()
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth().testTag("chat-messages"),
            state = listState,
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            if (threadId == null) item {
                Txt(t("Scrivi allo staff: ti rispondiamo qui."), 15, color = BkColor.muted)
            }
            items(messages, key = { it.id }) { m ->
                val recap = m.recap
                if (recap != null) RecapCard(
                    recap, m.createdAt.orEmpty(),
                    onUpdate = { fresh ->
                        detail = detail?.let { d ->
                            d.copy(messages = d.messages.map { if (it.id == m.id) it.copy(recap = fresh) else it })
                        }
                    },
                    onStale = { scope.launch { reload() } },
                ) else Bubble(m)
            }
        }
        error?.let {
            Box(Modifier.padding(horizontal = 16.dp)) { ErrorText(it, tag = "chat-error") }
        }
        NccSeparator()
        if (detail?.closed == true) {
            Txt(t("Conversazione chiusa."), 14, color = BkColor.muted, modifier = Modifier.padding(16.dp))
        } else Row(
            Modifier.fillMaxWidth().background(BkColor.card).padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            OutlinedTextField(
                draft, { draft = it },
                Modifier.weight(1f).testTag("chat-input"),
                placeholder = { Text(t("Scrivi un messaggio"), color = BkColor.faint) },
                maxLines = 4,
                shape = RoundedCornerShape(20.dp),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = BkColor.azure, unfocusedBorderColor = BkColor.border,
                ),
            )
            IconButton(
                onClick = { send() },
                enabled = draft.isNotBlank() && !sending,
                modifier = Modifier.testTag("chat-send"),
            ) {
                Icon(Icons.AutoMirrored.Filled.Send, t("Invia"),
                    tint = if (draft.isNotBlank() && !sending) BkColor.azure else BkColor.faint)
            }
        }
    }
}

/** A message: mine on the right in azure, the others' on the left with the sender's name. */
@Composable
private fun Bubble(m: ChatMessage) {
    Column(
        Modifier.fillMaxWidth().testTag("chat-message-${m.id}"),
        horizontalAlignment = if (m.mine) Alignment.End else Alignment.Start,
    ) {
        Column(
            Modifier.widthIn(max = 300.dp)
                .background(if (m.mine) BkColor.azure else BkColor.card, RoundedCornerShape(16.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            if (!m.mine) m.senderName?.let { Txt(it, 12, FontWeight.SemiBold, BkColor.azure2) }
            Txt(m.body, 15, color = if (m.mine) Color.White else BkColor.ink)
        }
        Dates.instant(m.createdAt)?.let {
            Txt(clock(it), 11, color = BkColor.muted, modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp))
        }
    }
}
