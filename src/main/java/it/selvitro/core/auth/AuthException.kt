/*
 * The sign-in failures that GoTrueAuthStore raises. Each carries a sentence for the user (the
 * Italian key of the app's translation table). Network failures are not among them: they surface
 * as IOException.
 */
package it.selvitro.core.auth

/** A sign-in failure. Deliberately not an IOException, so callers can tell it from "offline". */
sealed class AuthException(message: String) : Exception(message) {
    /** Email or password refused. */
    class InvalidCredentials : AuthException("Email o password non validi.")

    /** The refresh token was refused; the session is gone. */
    class SessionExpired : AuthException("Sessione scaduta, effettua di nuovo l'accesso.")

    /** No session to take a token from. */
    class NotAuthenticated : AuthException("Non autenticato.")

    /** The service answered [code]: 429 means too many attempts, anything else a server fault. */
    class ServerUnavailable(val code: Int) : AuthException(
        if (code == 429) "Troppi tentativi di accesso: aspetta qualche minuto e riprova."
        else "Servizio di autenticazione non disponibile, riprova."
    )
}
