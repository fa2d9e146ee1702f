/*
 * Runs a five-step onboarding wizard in Compose. A header holds a close or back control, the brand
 * mark and a stepper, a scrolling body shows the page for the current step, and a bottom button
 * moves forward. Every page reads and replaces the single OnboardingForm held here through copy
 * callbacks. The button checks form.problems() before it advances, and on the last step it submits
 * through ApiClient with the auth store. The caller learns the outcome through onDone: false when
 * the user leaves from the first step, true after a successful submit.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import it.selvitro.core.auth.GoTrueAuthStore
import it.selvitro.core.design.BkStepper
import it.selvitro.core.design.v2.NccButton
import it.selvitro.core.design.v2.NccButtonStyle
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.t
import kotlinx.coroutines.launch

@Composable
fun OnboardingScreen(
    apiClient: ApiClient,
    authStore: GoTrueAuthStore,
    onDone: (Boolean, String?) -> Unit,

) {
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()
    // Holds the step index and every field value. Each page hands back a whole copied form, which
    // replaces this one.
    var form by remember { mutableStateOf(OnboardingForm()) }
    // Stays false until the button is pressed, so a freshly opened page shows no validation list.
    // Every step change sets it back to false.
    var showProblems by remember { mutableStateOf(false) }
    // True from the submit tap until its coroutine ends; the button shows it as its loading state.
    var loading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }

    // Leaves the onboarding on the first step, otherwise steps back one page.
    fun back() {
        // On step 0 this exits with (false, null): the wizard is cancelled and there is no
        // message.
        if (form.step == 0) onDone(false, null) else {
            showProblems = false
            errorMessage = null
            // Stepping back skips validation. The entered values survive because only step changes
            // in the copy.
            form = form.copy(step = form.step - 1)
        }
    }

    // Laid out against the available reading width.
    val content: @Composable (Dp) -> Unit = { reading ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .imePadding()
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(
                modifier = Modifier
                    .widthIn(max = reading)
                    .fillMaxWidth()
                    .padding(start = 20.dp, top = 8.dp, end = 20.dp, bottom = 10.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    BackArrow(
                        onClick = { back() },
                        modifier = Modifier.align(Alignment.CenterStart),
                        icon = if (form.step == 0) Icons.Filled.Close else Icons.AutoMirrored.Filled.ArrowBack,
                    )
                    RentalBrand(
                        80.dp,
                        Modifier.align(Alignment.Center),
                    )
                }
                // The five labels line up with step indices 0 to 4, and form.step picks the
                // highlighted one.
                BkStepper(
                    steps = listOf(t("Attività"), t("Mezzi"), t("Sede"), t("Documenti"), t("Invio")),
                    currentIndex = form.step,
                )
            }

            // weight(1f) gives the body all the height left between the header and the button, so
            // only the body scrolls. The same scrollState serves every step, so its offset is not
            // reset when the page changes.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(scrollState),
                contentAlignment = Alignment.TopCenter,
            ) {
                Column(
                    modifier = Modifier
                        .widthIn(max = reading)
                        .fillMaxWidth()
                        .padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Any step above 3 falls to Review, so step 4 and anything larger show the
                    // review page.
                    when (form.step) {
                        0 -> Activity(form, { form = it })
                        1 -> Kinds(form, { form = it })
                        2 -> Pickup(form, { form = it })
                        3 -> Documents(form, { form = it })
                        else -> Review(form, { form = it })
                    }
                    if (showProblems) {
                        // The list is recomputed on every recomposition, so after the first press
                        // it updates live as the user edits.
                        ProblemsBox(form.problems())
                    }
                    errorMessage?.let {
                        ErrorText(it, "onboarding-error")
                    }
                }
            }

            Box(
                modifier = Modifier
                    .widthIn(max = reading)
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // onClick sets showProblems first, so a failed check leaves the list visible. For
                // example, on step 2 with problems the form stays on step 2 and lists them; with
                // none it moves to step 3 and hides the list.
                NccButton(
                    text = t(if (form.step == 4) "Invia in verifica" else "Continua"),
                    style = NccButtonStyle.Navy,
                    modifier = Modifier.testTag("onboarding-next"),
                    loading = loading,
                    onClick = {
                        showProblems = true
                        val problems = form.problems()
                        if (problems.isNotEmpty()) return@NccButton
                        if (form.step < 4) {
                            form = form.copy(step = form.step + 1)
                            showProblems = false
                            errorMessage = null
                            return@NccButton
                        }

                        // loading is set before the coroutine starts, and a tap while it is set
                        // sends nothing more.
                        if (loading) return@NccButton
                        loading = true
                        scope.launch {
                            errorMessage = null
                            // submitOnboarding gives back a Result. loading is cleared before
                            // either outcome is handled.
                            val result = apiClient.submitOnboarding(authStore, form)
                            loading = false
                            // When the exception has no message, a localized default is shown
                            // instead.
                            result.onSuccess { onDone(true, it) }.onFailure { errorMessage = it.message ?: t("Invio non riuscito.") }
                        }
                    },
                )
            }
        }
    }

    // BoxWithConstraints measures the space and passes its maxWidth to content, which uses it as
    // the width cap for its columns.
    BoxWithConstraints(Modifier.fillMaxSize()) {
        content(maxWidth)
    }
}
