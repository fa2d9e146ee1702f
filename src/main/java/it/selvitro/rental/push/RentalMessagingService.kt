/*
 * Handles incoming FCM messages and token refreshes, and does work only while the user is logged
 * in. For a message, it builds an Intent for MainActivity that carries only the PushRouter
 * contract keys as extras. It wraps that Intent in a PendingIntent keyed by a per-notification id,
 * posts a high-priority notification on channel bk_rental, and then bumps DataRefresh. New tokens
 * are remembered through RentalPush and sent to the backend on a background scope.
 */
package it.selvitro.rental.push

import android.app.PendingIntent
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import it.selvitro.core.auth.AuthState
import it.selvitro.rental.MainActivity
import it.selvitro.rental.R
import it.selvitro.rental.RentalAppGraph
import it.selvitro.rental.data.DataRefresh
import it.selvitro.rental.data.L10n
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Riceve i push FCM: compone la notifica (icona, canale, intent di apertura
 * con le chiavi del contratto payload) e registra i nuovi token.
 */
class RentalMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        RentalAppGraph.init(applicationContext)
        // When logged out, the token is neither remembered nor sent.
        if (RentalAppGraph.auth.state.value != AuthState.LoggedIn) return
        // Invia il nuovo token al backend; eventuali errori sono ignorati.
        RentalPush.remember(token)
        // The shared SupervisorJob keeps one failed registration from cancelling later launches on
        // the scope.
        scope.launch { runCatching { RentalAppGraph.api.registerPushToken(token) } }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        RentalAppGraph.init(applicationContext)
        // Senza sessione attiva non si mostra alcuna notifica.
        if (RentalAppGraph.auth.state.value != AuthState.LoggedIn) return
        L10n.load(applicationContext)
        RentalPush.ensureChannel(this)
        val data = message.data
        // The same id is the PendingIntent request code and the notification id. Because request
        // codes differ, FLAG_UPDATE_CURRENT cannot overwrite the extras of an earlier
        // notification's intent.
        val id = nextId.incrementAndGet()
        val open = Intent(this, MainActivity::class.java).apply {
            // With both flags, an existing MainActivity on top receives the intent through
            // onNewIntent instead of a new instance being created.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            // Only contract keys present in the payload are copied, so title and body never reach
            // the activity.
            PushRouter.keys.forEach { k -> data[k]?.let { putExtra(k, it) } }
        }
        // The notification block wins over data: no notification body and no data body gives an
        // empty text.
        val body = message.notification?.body ?: data["body"] ?: ""
        val notification = NotificationCompat.Builder(this, RentalPush.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_rental)
            .setContentTitle(message.notification?.title ?: data["title"] ?: "SelviTro Rental")
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_SOUND)
            .setContentIntent(PendingIntent.getActivity(
                this, id, open,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            ))
            .setAutoCancel(true)
            .build()
        // Failures from notify are swallowed, so DataRefresh.bump still runs.
        runCatching { NotificationManagerCompat.from(this).notify(id, notification) }
        // Segnala che i dati vanno ricaricati.
        DataRefresh.bump()
    }

    private companion object {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        /**
         * The seed lies in 0..99999. For example, millis ending in 12345 give a first id of 12346.
         */
        val nextId = AtomicInteger((System.currentTimeMillis() % 100000).toInt())
    }
}
