/*
 * Sends the onboarding payload to the API to create the account.
 */
package it.selvitro.rental.ui

import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.OnboardingPayload

internal suspend fun onboardAccount(api: ApiClient, payload: OnboardingPayload) {
  api.onboard(payload)
}
