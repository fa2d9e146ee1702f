/*
 * A closed set of backend-call failures whose Exception message is already the text to show the
 * user. Http picks its message in this order: the translation of the backend code, then a
 * non-empty server message, then a sentence chosen by status. The other cases build their text
 * from fixed phrases or from their own numbers through helper functions. Callers can match on the
 * subclass to read structured fields such as status, quantity, minNet or maxNet.
 */
package it.selvitro.rental.data

/**
 * Because the class is sealed, every subclass is declared here, so a when over ApiError can cover
 * all cases without an else branch.
 */
sealed class ApiError(message: String) : Exception(message) {
    /** Errore HTTP del backend. [code] è il codice snake_case non localizzato, tradotto da [localized];
     *  se non è noto si usa [serverMessage] così com'è, altrimenti una frase per status. */
    class Http(val status: Int, val code: String?, serverMessage: String?) :
        ApiError(
            ApiError.localized(code)
                ?: serverMessage?.takeIf { it.isNotEmpty() }
                ?: when (status) {
                    // For example, status 404 with a null code and an empty serverMessage gives
                    // the not-found sentence, because empty server text is skipped. An unknown
                    // code with a non-empty serverMessage uses that message whatever the status.
                    403 -> t("Non sei autorizzato a questa azione.")
                    404 -> t("Risorsa non trovata.")
                    429 -> t("Troppe richieste, riprova tra poco.")
                    else -> t("Errore del server, riprova.")
                }
        )
    /** Proposta oltre la disponibilità, con i numeri reali per il messaggio locale. */
    class Overbooking(val available: Int, val quantity: Int) :
        ApiError(ExtLogic.overbookingText(available, quantity))
    /**
     * Its text is the same as the SessionExpired branch of userMessage, so both expired-session
     * paths show the same sentence.
     */
    class Unauthorized : ApiError(t("Sessione scaduta, effettua di nuovo l'accesso."))
    /** Il suo messaggio è la frase localizzata già pronta; `userMessage` la restituisce così com'è. */
    class Offline : ApiError(t("Nessuna connessione a internet."))
    /** Lettura della risposta fallita; [detail] contiene il dettaglio. */
    class Decoding(val detail: String) : ApiError(t("Errore nella lettura della risposta."))
    /** Prezzo troppo basso; [minNet] è il netto minimo, se noto. */
    class LowPrice(val minNet: Double?) : ApiError(t("Prezzo molto basso"))
    /** Netto oltre il tetto; [maxNet] è il tetto. */
    class AboveCap(val maxNet: Double?, serverMessage: String?) :
        ApiError(GareLogic.aboveCapText(serverMessage, maxNet))

    /**
     * localized returns null for a null code or any code not listed, which lets Http fall through
     * to the server message or the status sentence. For example, code "plate_taken" shows the
     * fleet-plate sentence whatever the status or serverMessage. Adding a code here changes the
     * text of every Http error that carries it.
     */
    companion object {
        /** Traduzione del codice snake_case del backend. */
        fun localized(code: String?): String? = when (code) {
            "plate_taken" -> t("Questa targa c'è già nella tua flotta.")
            "not_pickup_day" -> t("Il check-in si fa il giorno del ritiro o il giorno prima.")
            "calendar_too_recent" -> t("La vendita diretta si attiva dopo 14 giorni di calendario tenuto in app.")
            "invalid_plate" -> t("Targa mancante.")
            "already_handled" -> t("Questa richiesta è già stata gestita.")
            "escalated" -> t("Sono passate le 12 ore: la richiesta è già di SelviTro.")
            "version" -> t("Il testo del contratto è cambiato: riaprilo.")
            "signed" -> t("Il contratto è già firmato.")
            "not_signed" -> t("Il contratto non è ancora firmato.")
            "not_paid" -> t("Il check-in si fa ad acconto pagato.")
            "unit_taken" -> t("Questa targa è già occupata in quelle date.")
            "photos_required" -> t("Servono almeno 4 foto del mezzo.")
            "damage_photos_required" -> t("Aggiungi almeno una foto per ogni danno.")
            "plate_required" -> t("Scegli la targa del mezzo consegnato.")
            "missing_net" -> t("Senza netti il modello non si carica.")
            "invalid_reason" -> t("Scrivi il motivo per il cliente.")
            "no_check_in" -> t("Prima serve il check-in.")
            "seasons_overlap" -> t("Due stagioni si sovrappongono.")
            else -> null
        }
    }
}
