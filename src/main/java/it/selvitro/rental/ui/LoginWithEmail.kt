/*
 * Reads the entered credentials from Compose state and logs in with them.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState

import it.selvitro.core.auth.GoTrueAuthStore

internal suspend fun loginWithEmail(
  auth: GoTrueAuthStore,
  emailState: MutableState<String>,
  passwordState: MutableState<String>
) {
  // Emails are matched case-insensitively, so normalise before sending.
  val email = emailState.value.trim().lowercase()
  // The password is sent as typed, without trimming.
  val password = passwordState.value
  auth.login(email, password)
}
