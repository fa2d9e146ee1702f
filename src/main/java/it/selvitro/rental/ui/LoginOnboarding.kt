/*
 * Renders the rental sign-in form as a lazy list item, or the signup screen in its place while
 * `signupVisible` is set. Email, password, error and loading are kept in remembered state holders.
 * The holders themselves, not their current values, are handed to `submitLogin`. Password reset
 * runs in its own coroutine with a separate pending flag, and reports through `notice` or `error`.
 * The demo button enters `DemoMode` without any credentials.
 */
package it.selvitro.rental.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import it.selvitro.core.auth.GoTrueAuthStore
import it.selvitro.rental.RentalAppGraph
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.v2.NccButton
import it.selvitro.core.design.v2.NccButtonStyle
import it.selvitro.core.design.v2.NccNotice
import it.selvitro.core.design.v2.NccNoticeTone
import it.selvitro.rental.data.DemoMode
import it.selvitro.rental.data.t
import kotlinx.coroutines.launch

@Composable
fun LazyItemScope.LoginItem() {
    // Remembered so one store instance survives recomposition and is shared by both login and
    // password reset.
    val store = remember { RentalAppGraph.auth }
    var signupVisible by remember { mutableStateOf(false) }

    // While signup is shown the else branch leaves composition, so the values remembered inside it
    // are dropped; on returning, email, password and messages start empty again.
    if (signupVisible) {
        RentalSignupScreen(onBack = { signupVisible = false })
    } else {
    val context: Context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The `MutableState` objects are kept apart from their delegated vars because `submit` passes
    // the holders themselves to `submitLogin`.
    val emailState = remember { mutableStateOf("") }
    var email by emailState
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    var notice by remember { mutableStateOf<String?>(null) }
    val loadingState = remember { mutableStateOf(false) }
    val loading by loadingState
    var resetPending by remember { mutableStateOf(false) }

    // Sends a password-reset mail to the typed address; asks for the email first when it is missing.
    fun requestPasswordReset() {
        val resetEmail = email.trim().lowercase()
        error = null
        notice = null
        // Only checks for an '@', so an empty field takes this branch and the user is asked to
        // type the address first.
        if (!resetEmail.contains("@")) {
            error = t("Scrivi la tua email, poi tocca di nuovo «Password dimenticata?».")
            return
        }
        // Disables the forgot button until the request finishes, so repeated taps do not send
        // several reset mails.
        resetPending = true
        scope.launch {
            store.requestPasswordReset(resetEmail)
                .onSuccess { notice = it }
                .onFailure { error = it.message ?: t("Non riesco a contattare il server.") }
            // Runs after either the success or the failure handler, so the button is enabled again
            // in both cases.
            resetPending = false
        }
    }

    fun submit() {
        submitLogin(
            scope = scope,
            busy = loadingState,
            error = errorState,
            auth = store,
            email = emailState,
            password = passwordState,
        )
    }

    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(22.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        RentalBrand(136.dp, Modifier.padding(top = 40.dp))
        Txt(t("Flotta, richieste e calendario del tuo noleggio in un'unica app."), 16, color = BkColor.muted, align = TextAlign.Center)
        FieldBox(
            label = t("Email"),
            value = email,
            onChange = { email = it },
            keyboardType = KeyboardType.Email,
            tag = "login-email",
        )
        FieldBox(
            label = t("Password"),
            value = password,
            onChange = { password = it },
            masked = true,
            tag = "login-password",
        )

        // Stays disabled while a reset request is pending.
        NccButton(t("Password dimenticata?"), NccButtonStyle.Text, enabled = !resetPending, modifier = Modifier.testTag("login-forgot")) { requestPasswordReset() }

        // A success message from the reset request is shown here; each new reset attempt clears it
        // first.
        notice?.let { NccNotice(NccNoticeTone.Ok, it, null, Modifier.testTag("login-notice")) }

        error?.let { ErrorText(it, "login-error") }
        // Enabled only when both fields are non-empty; nothing is trimmed here, so a single space
        // is enough to enable it.
        NccButton(t("Accedi"), NccButtonStyle.Navy, loading = loading, enabled = email.isNotEmpty() && password.isNotEmpty(), modifier = Modifier.testTag("login-submit")) { submit() }
        // Disabled while a login is loading, so demo mode cannot be entered halfway through a
        // sign-in.
        NccButton(
            t("Prova la demo"),
            NccButtonStyle.Outline,
            enabled = !loading,
            modifier = Modifier.testTag("login-demo"),
        ) { DemoMode.enter(context) }
        Column(
            Modifier.padding(top = 10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Txt(t("Noleggi auto, scooter o bici nel Mediterraneo?"), 14, color = BkColor.muted)
            // Shows the signup screen in place of this form; its `onBack` clears the flag and
            // brings the form back.
            NccButton(t("Iscrivi la tua attività"), NccButtonStyle.Outline, modifier = Modifier.testTag("login-signup")) { signupVisible = true }
        }
    }
    }
}
