/*
 * The logged-out start: the sign-in form on a form-width page, the sign-up wizard that replaces it,
 * and the list of what still blocks a wizard step.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.v2.NccButton
import it.selvitro.core.design.v2.NccButtonStyle
import it.selvitro.core.design.v2.NccNotice
import it.selvitro.core.design.v2.NccNoticeTone
import it.selvitro.core.design.v2.NccPage
import it.selvitro.core.design.v2.NccPageWidth
import it.selvitro.rental.RentalAppGraph
import it.selvitro.rental.data.t

/** Shown by RentalRoot while logged out and not in demo. */
@Composable
fun LoginScreen() {
    NccPage(width = NccPageWidth.Form, header = ComposableSingletonsLoginOnboarding.emptyHeader) { item { LoginItem() } }
}

/**
 * The sign-up wizard on the app's API and sign-in store, in the login form's place. Leaving it from
 * the first step calls [onBack]; once sent, the automatic login hands over to RentalRoot, and when
 * that login fails the hint to log in by hand is shown with the way back to the form.
 */
@Composable
fun LazyItemScope.RentalSignupScreen(onBack: () -> Unit) {
    var hint by remember { mutableStateOf<String?>(null) }
    val shown = hint
    if (shown != null) {
        Column(verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            RentalBrand(110.dp, Modifier.padding(top = 24.dp))
            NccNotice(NccNoticeTone.Ok, shown, null, Modifier.testTag("signup-created"))
            NccButton(t("Accedi"), NccButtonStyle.Navy, modifier = Modifier.testTag("signup-login"), onClick = onBack)
        }
        return
    }
    // The wizard lays out against the height it is given: the whole height of the login page.
    Box(Modifier.fillParentMaxSize()) {
        OnboardingScreen(RentalAppGraph.api, RentalAppGraph.auth) { sent, message -> if (!sent) onBack() else hint = message }
    }
}

/** What keeps the wizard on its step, one message a line. */
@Composable
fun ProblemsBox(problems: List<String>) {
    if (problems.isEmpty()) return
    NccNotice(NccNoticeTone.Danger, problems.joinToString("\n"), null, Modifier.testTag("onboarding-problems"))
}
