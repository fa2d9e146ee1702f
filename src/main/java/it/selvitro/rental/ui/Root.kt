/*
 * Chooses which top-level screen the rental app shows, driven by the auth session, the demo flag
 * and an account loaded through RentalAppGraph.api. The session and demo flows are collected as
 * lifecycle-aware state. The loaded account, a load-failure flag, a linked-welcome flag and a
 * retry counter are kept as remembered state. A keyed LaunchedEffect reloads the account, and its
 * keys decide when that happens. The nested when then routes to the login, linked-welcome, tabs,
 * pending, retry or spinner view.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.testTagsAsResourceId
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import it.selvitro.core.auth.AuthState
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.v2.NccButtonStyle
import it.selvitro.core.design.v2.NccEmptyState
import it.selvitro.core.design.v2.NccButton
import it.selvitro.rental.RentalAppGraph
import it.selvitro.rental.data.Account
import it.selvitro.rental.data.AccountState
import it.selvitro.rental.data.DemoMode
import it.selvitro.rental.data.t

// Root composable of the rental app: picks the login, loading, failed-load or
// account screen from the session, the demo flag and the loaded account.
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun RentalRoot() {
    val auth = RentalAppGraph.auth
    val api = RentalAppGraph.api
    // Both flows are collected only while the lifecycle is at least STARTED, so screen choice
    // follows the latest session and demo values.
    val authState by auth.state.collectAsStateWithLifecycle()
    val demo by DemoMode.active.collectAsStateWithLifecycle()
    // The MutableState holder is kept alongside the delegated var so the holder itself can be
    // handed to loadAccount, both from the effect and from the reload lambdas.
    val accountState = remember { mutableStateOf<Account?>(null) }
    var account by accountState
    val loadFailedState = remember { mutableStateOf(false) }
    var loadFailed by loadFailedState
    // Set in the welcome's onDone so the next recomposition switches to the tabs, and cleared on
    // sign-out.
    var linkedDone by remember { mutableStateOf(false) }
    // Only read as a LaunchedEffect key: bumping it, say from 0 to 1, restarts the account load.
    var retryCount by remember { mutableStateOf(0) }
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    Column(
        modifier = Modifier.fillMaxSize().background(BkColor.Screen)
            .semantics { testTagsAsResourceId = true },
    ) {
        // Demo mode: a visible banner.
        if (demo) DemoBanner()
        // weight(1f) gives the content the height left under the optional banner. In demo mode,
        // status-bar insets are marked consumed so descendants don't pad for them again.
        Box(
            modifier = Modifier.fillMaxWidth().weight(1f)
                .then(if (demo) Modifier.consumeWindowInsets(WindowInsets.statusBars) else Modifier),
            contentAlignment = Alignment.TopStart,
        ) {
        // Demo mode overrides a logged-out session, so demo users skip the login screen.
        when {
        (authState == AuthState.LoggedOut && !demo) -> {
            // Reset all account-derived state on sign-out so the next login
            // never shows data from a previous session.
            LaunchedEffect(Unit) {
                // LaunchedEffect(Unit) runs each time this branch enters composition, meaning
                // every transition to logged out.
                account = null; linkedDone = false; loadFailed = false
            }
            LoginScreen()
        }
        else -> {
            // Load the account state when signed in, on retry and when demo mode toggles.
            LaunchedEffect(auth.userEmail, retryCount, demo) {
                // Any key change cancels the running load and starts a fresh one.
                loadAccount(loadFailedState, api, accountState)
            }
            val acct = account
            when {
                // A loaded account wins over loadFailed, so a failed later reload still leaves the
                // account screens up.
                acct != null -> when (acct.state) {
                    AccountState.Active -> {
                        // One-shot linked-fleet welcome, then the tabs.
                        if (!linkedDone && LinkedWelcome.shouldShow(ctx, acct)) {
                            LinkedFleetScreen(account = acct, onContinue = {
                                LinkedWelcome.markSeen(ctx, acct); linkedDone = true
                            })
                        } else {
                            TabsScreen(account = acct, reload = { loadAccount(loadFailedState, api, accountState) })
                        }
                    }
                    else -> AccountPendingScreen(
                        account = acct,
                        onRetry = { loadAccount(loadFailedState, api, accountState) },
                        onLogout = { signOut(scope, auth) },
                    )
                }
                // Reached only while no account is held and the last load failed.
                loadFailed -> Column(
                    Modifier.fillMaxSize().padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(14.dp, Alignment.CenterVertically),
                ) {
                    NccEmptyState(
                        icon = Icons.Filled.WifiOff,
                        title = t("Connessione non riuscita"),
                        body = t("Controlla la rete e riprova."),
                    )
                    NccButton(t("Riprova"), NccButtonStyle.Navy,
                        modifier = Modifier.widthIn(max = 320.dp)) { retryCount += 1 }
                    NccButton(t("Esci"), NccButtonStyle.Text,
                        modifier = Modifier.widthIn(max = 320.dp)) { signOut(scope, auth) }
                }
                else -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = BkColor.Azure)
                }
            }
        }
        }
        }
    }
}
