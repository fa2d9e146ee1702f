/*
 * Registers this device's Firebase push token with the rental backend after login, removes it on
 * logout, and creates the notification channel for pushes. register fetches the token by
 * suspending on a Firebase Task and caches it in lastToken; unregister reads that cache to know
 * which token to remove, and remember lets module code replace it.
 */
package it.selvitro.rental.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import it.selvitro.core.auth.AuthState
import it.selvitro.rental.RentalAppGraph
import it.selvitro.rental.data.DemoMode
import it.selvitro.rental.data.t
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

object RentalPush {
    const val CHANNEL_ID = "bk_rental"
    /**
     * Volatile, so a token written on one thread is seen by unregister on another.
     */
    @Volatile
    private var lastToken: String? = null

    fun ensureChannel(context: Context) {
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, t("Richieste e messaggi"), NotificationManager.IMPORTANCE_HIGH)
        )
    }

    suspend fun register(context: Context) {
        // Demo sessions and logged-out users never register a token.
        if (DemoMode.isActive) return
        if (RentalAppGraph.auth.state.value != AuthState.LoggedIn) return
        // FirebaseApp non inizializzato: no-op
        if (FirebaseApp.getApps(context).isEmpty()) return
        try {
            val token = FirebaseMessaging.getInstance().token.await()
            // Cached before the backend call, so unregister can still remove it if
            // registerPushToken throws.
            lastToken = token
            RentalAppGraph.api.registerPushToken(token)
        } catch (_: Throwable) {
            // errori di FCM o di rete: ignorati
        }
    }

    suspend fun unregister() {
        if (DemoMode.isActive) return
        val token = lastToken ?: return
        // A failed removal is swallowed and the cache is still cleared, so a second unregister
        // does nothing.
        try { RentalAppGraph.api.removePushToken(token) } catch (_: Throwable) {}
        lastToken = null
    }

    /** Memorizza un nuovo token push. */
    internal fun remember(token: String) { lastToken = token }
}

/** Awaiter minimale per Task Firebase. */
private suspend fun <T> Task<T>.await(): T = suspendCancellableCoroutine { cont ->
    addOnSuccessListener { cont.resume(it) }
    addOnFailureListener { cont.resumeWithException(it) }
    // A cancelled Task cancels the waiting coroutine instead of resuming it with a value.
    addOnCanceledListener { cont.cancel() }
}
