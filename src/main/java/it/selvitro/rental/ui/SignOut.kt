/*
 * Helpers for the rental root screen: a sign-out routine that branches on demo mode, a suspend
 * account loader that sets a load-failure flag from the result, and the demo-mode banner. The loader and
 * sign-out share state only through the objects the caller passes in.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.selvitro.core.auth.GoTrueAuthStore
import it.selvitro.core.design.BkColor
import it.selvitro.rental.data.Account
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.DataRefresh
import it.selvitro.rental.data.DemoMode
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.t
import it.selvitro.rental.push.RentalPush
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// In demo mode only leaves the demo; otherwise unregisters push, logs out and refreshes data.
internal fun signOut(scope: CoroutineScope, auth: GoTrueAuthStore) {
    if (DemoMode.isActive) {
        DemoMode.exit()
        return
    }
    // The steps run one after another in a coroutine on the caller's scope, so this function
    // returns before logout or the data bump has finished.
    scope.launch {
        RentalPush.unregister()
        auth.logout()
        DataRefresh.bump()
    }
}

internal suspend fun loadAccount(
    loadFailed: MutableState<Boolean>,
    api: ApiClient,
    account: MutableState<Account?>,
) {
    // Cleared first so a retry starts clean. Example: first load fails with no account, so the
    // flag becomes true; a later failure after a success leaves it false.
    loadFailed.value = false
    val result = attempt { api.account() }
    result.onSuccess { account.value = it }
    // A failure only raises the flag when no account has been loaded yet
    if (result.isFailure && account.value == null) loadFailed.value = true
}

/** The value of [block], or null when it fails (cancellation still propagates). */
internal suspend fun <T> load(block: suspend () -> T): T? = attempt { block() }.getOrNull()

/** Banner "Modalità demo". */
@Composable
internal fun DemoBanner() {
    // statusBarsPadding keeps the text below the status bar, and the test tag lets UI tests locate
    // the banner.
    Row(
        Modifier.fillMaxWidth().background(BkColor.amberBg).statusBarsPadding().padding(vertical = 5.dp)
            .testTag("demo-banner"),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) { Txt(t("Modalità demo — dati di esempio"), 12, FontWeight.SemiBold, BkColor.amberInk, maxLines = 1) }
}
