/*
 * Provides the login and four-step onboarding screen's private building blocks: Compose helpers
 * for a title, a spaced column and a radio-style choice group, plus the submit handler that drives
 * the steps. handleSubmit reads and writes shared MutableState values for the form, error text,
 * error visibility and submitting flag. On steps 1–3 it only validates and advances. On step 4 it
 * launches a coroutine that posts the payload and passes the resulting OnbOutcome to the caller's
 * callback. RenderDecision lists the three things the screen can render.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.font.FontWeight
import it.selvitro.core.design.BkColor
import it.selvitro.rental.data.ApiClient
import it.selvitro.core.auth.GoTrueAuthStore
import it.selvitro.rental.data.ApiError
import it.selvitro.rental.data.OnboardingPayload
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.userMessage
import kotlinx.coroutines.launch

// ═══════════════════════════════════════════════════════════════════════
//  LoginOnboarding
//
//  Schermata di login + onboarding a 4 step del portale Rental.
// ═══════════════════════════════════════════════════════════════════════

// ── Triage di una response onboarding ────────────────────────────────
private sealed interface OnbOutcome {
    /** Onboarding completato. */
    data object Done : OnbOutcome
    data object Unauthorized : OnbOutcome
    data object AlreadyOnboarded : OnbOutcome
    /** Errore da mostrare. */
    data class ShowError(val message: String) : OnbOutcome
}

// ── Helper DSL — label + errore opzionale ──
@Composable private fun Col(content: @Composable () -> Unit) =
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) { content() }

/**
 * Stacks a large bold eyebrow over a smaller muted title, 4dp apart and start-aligned.
 */
@Composable internal fun Title(eyebrow: String, title: String) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
        Txt(eyebrow, size = 28, weight = FontWeight.Bold)
        Txt(title, size = 15, color = BkColor.muted)
    }
}

/**
 * Draws one option per (key, label) pair in a single row; an option counts as selected when value
 * equals its key, and tapping it reports its key through onChange.
 */
@Composable private fun Group(
    label: String,
    radios: List<Pair<String, String>>,
    name: String,
    value: String,
    error: String?,
    onChange: (String) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Txt(label, size = 13, weight = FontWeight.SemiBold)
        // The label passed to Field is empty because the group's label is already drawn by the Txt
        // above; Field is only used here to show the error.
        Field(label = "", error = error) {
            androidx.compose.foundation.layout.Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Each option gets weight 1f, so the options split the row width equally; with two
                // options, each takes half of the width left after the 10dp gap.
                radios.forEach { (key, lbl) ->
                    val sel = value == key
                    androidx.compose.foundation.layout.Row(
                        modifier = Modifier
                            .weight(1f)
                            .background(
                                if (sel) BkColor.accent.copy(alpha = 0.18f) else BkColor.surfaceAlt,
                                androidx.compose.foundation.shape.RoundedCornerShape(8.dp),
                            )
                            .border(
                                1.dp,
                                if (sel) BkColor.accent else BkColor.border,
                                androidx.compose.foundation.shape.RoundedCornerShape(8.dp),
                            )
                            .clickable { onChange(key) }
                            .padding(horizontal = 14.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // A filled or hollow circle marks the selection, and accent colours are
                        // used only for the selected option.
                        Txt(if (sel) "●" else "○", size = 14, weight = FontWeight.Bold,
                            color = if (sel) BkColor.accent else BkColor.muted)
                        Txt(lbl, size = 13, weight = if (sel) FontWeight.SemiBold else FontWeight.Medium,
                            color = if (sel) BkColor.text else BkColor.muted)
                    }
                }
            }
        }
    }
}

// ── Handler submit/back ──────────────────────────────────────────────

private fun handleSubmit(
    scope: kotlinx.coroutines.CoroutineScope,
    error: MutableState<String?>,
    form: MutableState<OnboardingForm>,
    showErrors: MutableState<Boolean>,
    submitting: MutableState<Boolean>,
    client: ApiClient,
    authStore: it.selvitro.core.auth.GoTrueAuthStore,
    onOutcome: suspend (OnbOutcome) -> Unit,
) {
    // Clears any earlier error on every attempt, including the ones that only advance a step.
    error.value = null
    // Any validation problem makes the errors visible and keeps the user on the current step.
    if (form.value.problems().isNotEmpty()) {
        showErrors.value = true
        return
    }
    // Errors are hidden again once the current step is valid, so they do not carry over to the
    // next step.
    showErrors.value = false
    // Steps below 4 only move forward; for example, a valid step 2 becomes step 3 and nothing is
    // sent.
    if (form.value.step < 4) {
        form.value = form.value.copy(step = form.value.step + 1)
        return
    }
    // Step 4: submit. Catturo i valori correnti prima del launch (form è MutableState)
    submitting.value = true
    val payload = form.value.payload()
    // The post runs in the given scope, and its outcome goes to resolve together with the callback
    // and the submitting and error states.
    scope.launch {
        val outcome = runOnboPost(client, authStore, payload)
        outcome.resolve(onOutcome, submitting, error)
    }
}

/**
 * The three states the screen can render: a loader, the login form, or a redirect.
 */
private sealed interface RenderDecision {
    data object Loader : RenderDecision
    data object ShowLogin : RenderDecision
    data object Redirect : RenderDecision
}

/** [content] under its [label] (none when empty), with [error] below it. */
@Composable private fun Field(label: String, error: String?, content: @Composable () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (label.isNotEmpty()) FieldLabel(label)
        content()
        error?.let { ErrorText(it) }
    }
}

// The POST onboard and the login with the same credentials (onboardAccount, loginOnboarded).
private suspend fun runOnboPost(client: ApiClient, authStore: GoTrueAuthStore, payload: OnboardingPayload): OnbOutcome =
    attempt { onboardAccount(client, payload); loginOnboarded(authStore, payload) }.fold(
        onSuccess = { OnbOutcome.Done },
        onFailure = {
            when {
                it is ApiError.Unauthorized -> OnbOutcome.Unauthorized
                it is ApiError.Http && it.code == "email_taken" -> OnbOutcome.AlreadyOnboarded
                else -> OnbOutcome.ShowError(userMessage(it))
            }
        },
    )

// Ends the submitting state, shows an error outcome's message and hands the outcome on.
private suspend fun OnbOutcome.resolve(
    onOutcome: suspend (OnbOutcome) -> Unit,
    submitting: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    submitting.value = false
    if (this is OnbOutcome.ShowError) error.value = message
    onOutcome(this)
}
