/*
 * The texts of a service recap card and the rule on a problem note: title and subtitle from the
 * recap's day and services, the status line per status, a service's pick label and its money line.
 */
package it.selvitro.rental.data

object RecapLogic {
    /** A problem note needs at least 3 characters; input is cut at 500. */
    val noteRange: IntRange = 3..500

    fun noteValid(note: String): Boolean = note.trim().length in noteRange

    /** "Servizi di dom 12 mag", or a plain title when the recap has no day. */
    fun title(r: ServiceRecap): String =
        r.day?.let { tf("Servizi di %@", Dates.short(it)) } ?: t("Riepilogo servizi")

    fun subtitle(r: ServiceRecap): String =
        if (r.services.size == 1) t("1 servizio") else tf("%@ servizi", r.services.size)

    fun statusText(r: ServiceRecap): String? = when (r.status) {
        "acknowledged" -> t("Ricevuto")
        "problem" -> t("Problema segnalato")
        "superseded" -> t("Sostituito da un riepilogo più recente")
        else -> null
    }

    /** Under a card with a problem: where the answer comes. */
    fun footnote(r: ServiceRecap): String? =
        if (r.status == "problem") t("AcmeRent ti risponde in questa conversazione.") else null

    /** "09:00 · 2 × Vespa Primavera 125", or the title alone without a time. */
    fun pickLabel(s: RecapService): String =
        listOfNotNull(s.time, s.title.takeIf { it.isNotBlank() }).joinToString(" · ")

    /** The net of a service, and the balance to collect as its alert; null without a net. */
    fun money(s: RecapService): Pair<String, String?>? {
        val net = s.net ?: return null
        val alert = s.balanceToCollect?.takeIf { it > 0 }?.let { tf("%@ da incassare", Money.euro(it)) }
        return tf("Netto %@", Money.euro(net)) to alert
    }
}

/** The fixed texts of the problem sheet. */
object RecapWords {
    val sheetIntro: String get() = t("Scegli il servizio e scrivi cosa non va: AcmeRent ti risponde in chat.")
    val pickTitle: String get() = t("Quale servizio?")
}
