/*
 * Wraps the email login so a failure becomes a user-facing message in errorState, while success
 * leaves errorState untouched.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState

import it.selvitro.core.auth.GoTrueAuthStore
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.userMessage

internal suspend fun loginAttempt(
  auth: GoTrueAuthStore,
  emailState: MutableState<String>,
  passwordState: MutableState<String>,
  errorState: MutableState<String?>,
  loadingState: MutableState<Boolean>
) {
  attempt { loginWithEmail(auth, emailState, passwordState) }
    .onFailure { errorState.value = userMessage(it) }
  // Reset after either outcome so the form can be submitted again.
  loadingState.value = false
}

