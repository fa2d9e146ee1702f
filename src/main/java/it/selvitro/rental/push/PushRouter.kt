/*
 * Turns a push's data map into a PushRoute and holds the single route waiting to be opened. parse
 * has no side effects and returns null for an unknown screen or a chat without a valid threadId.
 * open and consume write the one pending slot that collectors of pending observe. A new open
 * replaces any route not yet consumed.
 */
package it.selvitro.rental.push

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Traduce il payload `data` di un push in una [PushRoute] e tiene la
 * destinazione in attesa di apertura.
 *   - type="gara" oppure screen "gare" → Gare (con jobId se valido,
 *     altrimenti Richieste senza pin).
 *   - altrimenti si decide in base a `screen`.
 */
object PushRouter {

    /** Chiavi fisse del contratto payload. */
    val keys = listOf("screen", "requestId", "threadId", "bookingRef", "modelId", "type", "jobId")

    /** ID ammessi: lettere, cifre e trattino, da 1 a 64 caratteri. */
    private val safeId = Regex("^[A-Za-z0-9-]{1,64}$")

    /**
     * Starts as null and only ever holds the route from the latest open.
     */
    private val _pending = MutableStateFlow<PushRoute?>(null)
    val pending: StateFlow<PushRoute?> = _pending.asStateFlow()

    /**
     * The gara check runs before screen, so {type=gara, screen=chat, threadId=t1} yields Gara or
     * Requests, never Chat.
     */
    fun parse(data: Map<String, String>): PushRoute? {
        if (data["type"] == "gara" || data["screen"] == "gare") {
            // A jobId such as "a b", or one of 65 characters, fails the regex. The push then falls
            // back to Requests(null) instead of null.
            val jobId = data["jobId"]?.takeIf { safeId.matches(it) }
            return if (jobId != null) PushRoute.Gara(jobId) else PushRoute.Requests(null)
        }
        return parseScreen(data)
    }

    /** screen + id. screen sconosciuto o chat senza threadId valido → null. */
    private fun parseScreen(data: Map<String, String>): PushRoute? =
        when (data["screen"]) {
            "flotta" -> PushRoute.Fleet
            "richieste" -> PushRoute.Requests(data["requestId"]?.takeIf { safeId.matches(it) })
            "chat" -> data["threadId"]?.takeIf { safeId.matches(it) }?.let { PushRoute.Chat(it) }
            else -> null
        }

    fun open(route: PushRoute) {
        _pending.value = route
    }

    /**
     * After this, pending reads null until the next open.
     */
    fun consume() {
        _pending.value = null
    }
}
