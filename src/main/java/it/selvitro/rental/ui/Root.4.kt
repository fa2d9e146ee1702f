/*
 * Builds the signed-in tab shell: a bottom bar of five tabs with badge counts, and a content area
 * that shows the screen for the chosen tab. The chosen tab, both badge counts and a refresh
 * counter live in remembered state. Changing the tab or bumping the counter reloads the badges. A
 * separate loop polls the health endpoint and reports to the caller whether content should be
 * locked. Opening items, requests, stays and threads is handed to the caller's callbacks.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Explore
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.ChatThread
import it.selvitro.rental.data.GareLogic
import it.selvitro.rental.data.RequestState
import it.selvitro.rental.data.attempt
import java.time.Instant

/**
 * The bottom bar maps `entries` in declaration order, so reordering these constants reorders the
 * tabs.
 */
private enum class Tab(val icon: ImageVector, val key: String) {
    Explore(Icons.Outlined.Search, "RENTAL_tab_explore"),
    Locker(Icons.Outlined.Inventory2, "RENTAL_tab_locker"),
    Requests(Icons.Outlined.Explore, "RENTAL_tab_requests"),
    Chat(Icons.Outlined.ChatBubbleOutline, "RENTAL_tab_chat"),
    Me(Icons.Outlined.AccountCircle, "RENTAL_tab_me"),
}

/**
 * These filled icons are shown for the selected tab; the outlined icons in the enum are shown
 * otherwise.
 */
private val Tab.selectedIcon get() = when (this) {
    Tab.Explore -> Icons.Filled.Search
    Tab.Locker -> Icons.Filled.Inventory2
    Tab.Requests -> Icons.Filled.Explore
    Tab.Chat -> Icons.Filled.ChatBubble
    Tab.Me -> Icons.Filled.AccountCircle
}

/**
 * Arguments are passed by position, so their order must match the `EssBottomNavItem` parameter
 * order.
 */
private fun TabRowItem.toEssItem() = EssBottomNavItem(selected, label, icon, selectedIcon, badgeCount, onClick)

@Composable
private fun TabsScreen(
    client: ApiClient,
    session: AuthSession,
    updater: Updater,
    onLogout: () -> Unit,
    onLockContent: (Boolean) -> Unit,
    onOpenList: (Item) -> Unit,
    onOpenRequest: (Request) -> Unit,
    onOpenStay: (Stay) -> Unit,
    onOpenChat: (ChatThread) -> Unit,
) {
    var tab by remember { mutableStateOf(Tab.Explore) }
    var requestBadge by remember { mutableStateOf(0) }
    var chatBadge by remember { mutableStateOf(0) }
    // This value is only used as an effect key: incrementing it reruns the badge load even when
    // the tab has not changed.
    var refresh by remember { mutableStateOf(0) }

    // Request badge: open requests plus gare still to answer; chat badge: unread threads.
    suspend fun loadBadges() {
        // If the requests call fails, neither count is recomputed and `requestBadge` keeps its
        // previous value.
        attempt { client.requests() }.onSuccess { requests ->
            val gareCount = attempt { client.gare() }.getOrNull()?.let { GareLogic.toAnswer(it, Instant.now()).size } ?: 0
            // For example, 2 open requests plus 3 gare still to answer gives a badge of 5. A
            // failed gare call counts as 0.
            requestBadge = requests.count { it.state == RequestState.Open } + gareCount
        }
        // This runs whether or not the requests call succeeded, and a failure leaves `chatBadge`
        // unchanged.
        attempt { client.threads() }.onSuccess { ts -> chatBadge = ts.count { it.unread } }
    }

    // Aggiorna i badge quando cambia tab o si chiede un refresh esplicito.
    LaunchedEffect(tab, refresh) {
        // A change of key cancels any load still in flight and starts a fresh one.
        loadBadges()
    }

    // Lock/unlock content on start and then every 60s.
    LaunchedEffect(session.email) {
        // The loop ends only when the effect is cancelled, either by leaving composition or by a
        // change of email. A new email restarts it with an immediate check.
        while (true) {
            // Content is locked while health reports not unlocked. A failed call leaves the
            // current lock state as it is.
            attempt { client.health() }.onSuccess { onLockContent(!it.unlocked) }
            kotlinx.coroutines.delay(60_000)
        }
    }

    Scaffold(
        containerColor = EssColors.BgDefault,
        contentWindowInsets = androidx.compose.foundation.layout.WindowInsets.navigationBars,
        bottomBar = {
            EssBottomNav(Tab.entries.map { t ->
                TabRowItem(t == tab, when (t) {
                    Tab.Explore -> strings.RENTAL_tab_explore; Tab.Locker -> strings.RENTAL_tab_locker
                    Tab.Requests -> strings.RENTAL_tab_requests
                    Tab.Chat -> strings.RENTAL_tab_chat; Tab.Me -> strings.RENTAL_tab_me
                }, t.icon, t.selectedIcon, if (t == Tab.Requests) requestBadge else if (t == Tab.Chat) chatBadge else 0) { tab = t }
            }.map { it.toEssItem() })
        },
    ) { pad ->
        Box(Modifier.fillMaxSize().padding(pad)) {
            // Only the selected tab's screen is composed, so switching tabs drops the state each
            // screen remembers inside its own composition.
            when (tab) {
                // The third argument jumps to the Me tab, and the trailing lambda bumps `refresh`
                // to reload the badges.
                Tab.Explore -> ExploreScreen(client, onOpenList, { tab = Tab.Me }) { refresh++ }
                Tab.Locker -> LockerScreen(client, onOpenStay = onOpenStay)
                // `onBoard` bumps `refresh` so the request badge is recounted after the requests
                // change.
                Tab.Requests -> RequestsScreen(client, onOpenRequest, onBoard = { refresh++ })
                Tab.Chat -> ChatScreen(client, onOpenThread = onOpenChat, onOpenTopic = { })
                Tab.Me -> AccountMeScreen(client, onLogout, onSupport = { Url.open(it) })
            }
        }
    }
}
