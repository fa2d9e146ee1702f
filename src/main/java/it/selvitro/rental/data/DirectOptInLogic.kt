package it.selvitro.rental.data

/**
 * Logica pura del canale diretto: stato "non ancora pronto" e visibilità
 * del promemoria 1-volta.
 */
object DirectOptInLogic {
    /** Vero se l'errore è un HTTP 503 oppure ha codice "not_ready". */
    fun isNotReady(e: Throwable): Boolean =
        e is ApiError.Http && (e.status == 503 || e.code == "not_ready")

    /** Promemoria 1-volta: visibile solo se il canale è disattivato e il promemoria non è stato ancora visto. */
    fun showReminder(enabled: Boolean?, seen: Boolean): Boolean =
        enabled == false && !seen
}
