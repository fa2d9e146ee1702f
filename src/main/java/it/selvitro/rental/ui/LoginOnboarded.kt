/*
 * Logs in with the credentials from the onboarding payload, without normalising the email.
 */
package it.selvitro.rental.ui

import it.selvitro.core.auth.GoTrueAuthStore
import it.selvitro.rental.data.OnboardingPayload

internal suspend fun loginOnboarded(auth: GoTrueAuthStore, payload: OnboardingPayload) {
  auth.login(payload.account.email, payload.account.password)
}
