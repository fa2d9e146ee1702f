/*
 * Whether a user is signed in, as GoTrueAuthStore.state reports it.
 */
package it.selvitro.core.auth

/** Signed in or not; compared with ==. */
sealed class AuthState {
    object LoggedIn : AuthState()
    object LoggedOut : AuthState()
}
