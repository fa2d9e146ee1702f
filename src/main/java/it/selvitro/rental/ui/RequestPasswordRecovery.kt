/*
 * Runs the recovery request and reports its outcome through Compose state, so a screen can show a
 * notice or an error.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import it.selvitro.core.auth.GoTrueAuthStore
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.t
import it.selvitro.rental.data.userMessage

internal suspend fun requestPasswordRecovery(
  auth: GoTrueAuthStore,
  mail: String,
  notice: MutableState<String>,
  error: MutableState<String>,
  loading: MutableState<Boolean>,
) {
  attempt { sendRecoveryMail(auth, mail) }
    .onSuccess {
      notice.value = t("Se l'email è registrata, ti abbiamo scritto un link per scegliere una nuova password.")
    }
    .onFailure { error.value = userMessage(it) }
  // Runs after both outcomes, ending the loading state either way.
  loading.value = false
}

/** [requestPasswordRecovery] for the login form: the notice on success, the error text on failure. */
internal suspend fun GoTrueAuthStore.requestPasswordReset(mail: String): Result<String> {
  val notice = mutableStateOf("")
  val error = mutableStateOf("")
  requestPasswordRecovery(this, mail, notice, error, mutableStateOf(true))
  return if (notice.value.isNotEmpty()) Result.success(notice.value) else Result.failure(Exception(error.value))
}
