/*
 * Outcome of GoTrueAuthStore.signIn: the new session, or a message to show.
 */
package it.selvitro.core.auth

/** Sign-in outcome that never throws. */
sealed class AuthResult {
    data class Success(val value: AuthSession) : AuthResult()
    data class Failure(val message: String) : AuthResult()
}
