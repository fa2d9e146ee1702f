/*
 * Shared helpers for backend calls. userMessage turns any Throwable into a sentence for the user,
 * attempt wraps a suspending call into a Result, and longClient builds an OkHttpClient with
 * generous timeouts. Failures captured by attempt can be passed to userMessage, which shows an
 * ApiError's text unchanged.
 */
package it.selvitro.rental.data

import it.selvitro.core.auth.AuthException
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * The first matching branch wins. For ServerUnavailable, code 429 gives the too-many-attempts text
 * and any other code gives the generic unavailable text. Anything that is not an ApiError, a
 * listed AuthException or an IOException falls back to the generic server error.
 */
fun Throwable.userMessage(): String = when (this) {
    // Il messaggio di ApiError è già il testo da mostrare.
    is ApiError -> message ?: ""
    is AuthException.InvalidCredentials -> t("Email o password non validi.")
    is AuthException.SessionExpired -> t("Sessione scaduta, effettua di nuovo l'accesso.")
    is AuthException.NotAuthenticated -> t("Non autenticato.")
    is AuthException.ServerUnavailable ->
        if (code == 429) t("Troppi tentativi di accesso: aspetta qualche minuto e riprova.")
        else t("Servizio di autenticazione non disponibile, riprova.")
    is IOException -> t("Nessuna connessione a internet.")
    else -> t("Errore del server, riprova.")
}

/** Esegue una chiamata e restituisce un Result, senza eccezioni non gestite (CancellationException esclusa). */
internal suspend fun <T> attempt(block: suspend () -> T): Result<T> {
    return try {
        Result.success(block())
    } catch (e: CancellationException) {
        // Cancellation is rethrown instead of wrapped, so it still reaches the coroutine scope.
        // This catch has to come before the Exception catch, because CancellationException extends
        // it.
        throw e
    } catch (e: Exception) {
        // Only Exception subclasses become failures, so a Throwable such as an Error escapes
        // uncaught.
        Result.failure(e)
    }
}

/** Client con timeout lunghi (15 s connect / 60 s read / 60 s write / 90 s call). */
internal fun longClient(): OkHttpClient = OkHttpClient.Builder()
    .connectTimeout(15, TimeUnit.SECONDS)
    .readTimeout(60, TimeUnit.SECONDS)
    .writeTimeout(60, TimeUnit.SECONDS)
    .callTimeout(90, TimeUnit.SECONDS)
    .build()
