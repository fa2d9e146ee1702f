/*
 * Creates the account, then logs in with the same credentials; onClose is called only when that
 * login fails, passing the email and a hint.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import it.selvitro.core.auth.GoTrueAuthStore
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.OnboardingPayload
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.t
import it.selvitro.rental.data.userMessage

internal suspend fun onboardAndLogin(
  api: ApiClient,
  payload: OnboardingPayload,
  auth: GoTrueAuthStore,
  onClose: (String, String) -> Unit,
  sendErrorState: MutableState<String>,
  sendingState: MutableState<Boolean>
) {
  // A failed onboarding skips the login and puts its message in sendErrorState, while a login
  // failure leaves sendErrorState untouched.
  attempt { onboardAccount(api, payload) }.onSuccess {
    // If the automatic login fails, close with a hint to log in manually.
    attempt { loginOnboarded(auth, payload) }.onFailure {
      onClose(payload.account.email, t("Account creato: accedi con la tua email e password."))
    }
  }.onFailure { sendErrorState.value = userMessage(it) }
  sendingState.value = false
}

/**
 * The wizard's "Invia in verifica": [onboardAndLogin] on the form's payload. Success holds the hint
 * to log in by hand when the automatic login failed, null when it worked.
 */
internal suspend fun ApiClient.submitOnboarding(auth: GoTrueAuthStore, form: OnboardingForm): Result<String?> {
  var hint: String? = null
  val error = mutableStateOf("")
  onboardAndLogin(this, form.payload(), auth, { _, h -> hint = h }, error, mutableStateOf(true))
  return if (error.value.isEmpty()) Result.success(hint) else Result.failure(Exception(error.value))
}
