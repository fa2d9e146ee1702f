/*
 * Builds the rental app's main tabbed shell. The starting tab comes from the DebugScreen value, or
 * Today if none matches, and the selection survives recreation. Notification badges reload
 * whenever the DataRefresh token changes and every 60s while resumed. A push route or another tab
 * asks for a drill-down by setting a one-shot id (openRequest, openGara, openThread) and switching
 * tabs; the target screen reads the id and calls its handled callback to clear it. A badged tab
 * bar sits under the content.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.isImeVisible
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.v2.NccSeparator
import it.selvitro.rental.DebugScreen
import it.selvitro.rental.PushRegistration
import it.selvitro.rental.RentalAppGraph
import it.selvitro.rental.data.Account
import it.selvitro.rental.data.DataRefresh
import it.selvitro.rental.push.PushRoute
import it.selvitro.rental.push.PushRouter

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TabsScreen(account: Account, reload: suspend () -> Unit) {
    val api = RentalAppGraph.api
    // Only the text before the first "-" is matched against Tab ids. A null DebugScreen value or
    // an unknown id gives null, so Today is used.
    val initialTab = DebugScreen.value?.substringBefore("-")?.let { id -> Tab.entries.firstOrNull { it.id == id } }
    // The tab is saved by its id. On restore, first throws if no Tab entry has the saved id.
    var selected by rememberSaveable(
        stateSaver = Saver<Tab, String>(
            save = { it.id },
            restore = { id -> Tab.entries.first { it.id == id } },
        ),
    ) { mutableStateOf(initialTab ?: Tab.Today) }
    PushRegistration()
    // The badge counts use plain remember, so they fall back to 0 after recreation until the next
    // load.
    var badgeRequests by remember { mutableStateOf(0) }
    var badgeMessages by remember { mutableStateOf(0) }
    // Drill-downs requested by a push or another tab. The target screen consumes
    // them one-shot and clears them once handled.
    var openThread by remember { mutableStateOf<String?>(null) }
    var openRequest by remember { mutableStateOf<String?>(null) }
    var openGara by remember { mutableStateOf<String?>(null) }
    val token by DataRefresh.token.collectAsStateWithLifecycle()
    // A tapped notification posts a pending route to PushRouter; it is applied once and consumed.
    val route by PushRouter.pending.collectAsStateWithLifecycle()

    suspend fun loadBadges() {
        // The !! turns a null response into an exception that runCatching catches. A failed or
        // empty fetch therefore leaves the previous badge counts unchanged.
        runCatching { load { api.notifications()?.data }!! }
            .onSuccess {
                // Only new_request and request_update notifications count. For example, two
                // new_request, one request_update and one other type give 3.
                badgeRequests = it.count { n -> n.type == "new_request" || n.type == "request_update" }
                // The messages badge is left as MessagesScreen set it through onUnreadChanged.
            }
    }

    // Keyed on the refresh token, so this runs on first composition and again on every token
    // change.
    LaunchedEffect(token) { loadBadges() }

    // Refresh the unread badges every 60s while the app is resumed.
    ResumedLoop(Unit, 60_000L, true) { loadBadges() }

    // Restarts whenever the pending route changes. A null route does nothing.
    LaunchedEffect(route) {
        val pushed = route ?: return@LaunchedEffect
        when (pushed) {
            is PushRoute.Requests -> {
                openRequest = pushed.requestId
                selected = Tab.Requests
            }
            is PushRoute.Gara -> {
                // A gara push opens that job in the Requests tab.
                openGara = pushed.jobId
                selected = Tab.Requests
            }
            PushRoute.Fleet -> selected = Tab.Fleet
            is PushRoute.Chat -> {
                openThread = pushed.threadId
                selected = Tab.Messages
            }
        }
        // Runs only after the drill-down id and tab are set, so the route is applied once before
        // it is cleared.
        PushRouter.consume()
    }

    Column(
        modifier = Modifier.fillMaxSize().imePadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.TopStart) {
            when (selected) {
                Tab.Today -> TodayScreen(
                    onTabSelected = { selected = it },
                    onOpenRequest = { requestId ->
                        openRequest = requestId
                        selected = Tab.Requests
                    },
                )
                // The badge reported by RequestsScreen overwrites the polled count until the next
                // load.
                Tab.Requests -> RequestsScreen(
                    onBadge = { badgeRequests = it },
                    openRequestId = openRequest,
                    onOpenRequestHandled = { openRequest = null },
                    openGaraJobId = openGara,
                    onOpenGaraHandled = { openGara = null },
                    onOpenThread = { openThread = it; selected = Tab.Messages },
                )
                Tab.Calendar -> CalendarScreen()
                Tab.Fleet -> FleetScreen(account)
                Tab.Messages -> MessagesScreen(
                    onUnreadChanged = { badgeMessages = it },
                    openThreadId = openThread,
                    onOpenThreadHandled = { openThread = null },
                )
                Tab.Profile -> ProfileScreen(account)
            }
        }

        // The tab bar is hidden while the keyboard is open.
        if (!WindowInsets.isImeVisible) {
        NccSeparator()
        Box(
            modifier = Modifier.fillMaxWidth().background(BkColor.card).navigationBarsPadding(),
            contentAlignment = Alignment.Center,
        ) {
            // The bar is capped at 760dp and centred by the surrounding Box on wide screens.
            Row(
                modifier = Modifier
                    .widthIn(max = 760.dp)
                    .fillMaxWidth()
                    .padding(top = 8.dp, bottom = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Every tab gets equal width through weight(1f). Only Requests and Messages can
                // show a non-zero badge.
                Tab.entries.forEach { tab ->
                    val count = when (tab) {
                        Tab.Requests -> badgeRequests
                        Tab.Messages -> badgeMessages
                        else -> 0
                    }
                    TabItem(
                        tab = tab,
                        on = selected == tab,
                        count = count,
                        modifier = Modifier.weight(1f),
                        onClick = { selected = tab },
                    )
                }
            }
        }
        }
    }
}
