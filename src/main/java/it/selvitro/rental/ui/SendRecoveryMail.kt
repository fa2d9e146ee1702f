/*
 * Asks the auth store to start password recovery for the given address.
 */
package it.selvitro.rental.ui

import it.selvitro.core.auth.GoTrueAuthStore

internal suspend fun sendRecoveryMail(auth: GoTrueAuthStore, mail: String) {
  auth.recoverPassword(mail)
}
