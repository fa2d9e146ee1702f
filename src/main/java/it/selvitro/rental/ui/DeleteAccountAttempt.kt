/*
 * Sends an account-deletion request with the typed password and reports the outcome through
 * Compose state holders the caller observes: requested, error and deleting.
 */
package it.selvitro.rental.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import it.selvitro.rental.RentalAppGraph
import it.selvitro.rental.data.ApiError
import it.selvitro.rental.data.DataRefresh
import it.selvitro.rental.data.DemoMode
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.t
import it.selvitro.rental.data.userMessage
import it.selvitro.rental.push.RentalPush

private suspend fun deleteAccountAttempt(
    password: MutableState<String>,
    context: Context,
    requested: MutableState<String>,
    error: MutableState<String>,
    deleting: MutableState<Boolean>,
) {
    attempt { RentalAppGraph.api.deleteAccount(password.value) }
        .onSuccess {
            // On success the session is ended locally: demo mode is exited, auth is logged out,
            // and DataRefresh is bumped so observing screens reload.
            DemoMode.exit(); RentalAppGraph.auth.logout(); DataRefresh.bump()
        }
        .onFailure { e ->
            when {
                // Known server codes get fixed translated texts via t; the deletion-requested code
                // writes to requested instead of error, so it is shown apart from failures.
                e is ApiError.Http && e.code == "deletion_requested" ->
                    requested.value = t("Richiesta presa in carico da Velamare: l'eliminazione sarà completata dopo i controlli. Ti scriviamo via email.")
                e is ApiError.Http && e.code == "has_upcoming_bookings" ->
                    error.value = t("Hai richieste o noleggi ancora aperti. Scrivi a Velamare (info@velamare.example), che se ne occupa con i clienti. Poi potrai eliminare l'account.")
                e is ApiError.Http && e.code == "wrong_password" ->
                    error.value = t("Password non corretta.")
                else -> {
                    // Any other failure uses the error's generic user message and calls
                    // RentalPush.register again with the given context.
                    error.value = e.userMessage()
                    RentalPush.register(context)
                }
            }
        }
    // Runs after both branches, so deleting is cleared on success and on every failure; password
    // is left unchanged.
    deleting.value = false
}

/** How a deletion ended for DeleteAccountButton: "deleted", or "requested" (taken in charge). */
internal class AccountDeletion(val status: String)

/**
 * DeleteAccountButton's call: [deleteAccountAttempt] on states of its own. Its error comes back
 * thrown, as an ApiError whose text is the one to show.
 */
internal suspend fun DataRefresh.deleteAccount(context: Context, password: String): AccountDeletion {
    val requested = mutableStateOf("")
    val error = mutableStateOf("")
    deleteAccountAttempt(mutableStateOf(password), context, requested, error, mutableStateOf(true))
    if (error.value.isNotEmpty()) throw ApiError.Http(0, null, error.value)
    return AccountDeletion(if (requested.value.isEmpty()) "deleted" else "requested")
}
