/*
 * Pure rules behind the tender cards: deadlines, period text, group quantity, exclusivity, delivery,
 * the net to show and to send, refusal and loss messages, and which open tenders still need an
 * answer. Every function takes a GaraCard, MyGaraOffer or GareBoard, plus a caller-supplied now
 * where time matters, so the same inputs always give the same result. All time checks go through
 * deadline, and all cap checks go through isAbove's comparison in cents.
 */
package it.selvitro.rental.data

import java.time.Instant
import java.util.Locale
import kotlin.math.floor

/**
 * Regole delle gare: tempo, importi, testi, filtri. Sono qui, senza Compose. `now` entra
 * sempre come parametro: le regole non leggono mai l'orologio da sole.
 */
object GareLogic {
    /**
     * Threshold for isUrgent: 10 minutes, compared as 600 seconds.
     */
    const val URGENT_MINUTES = 10L

    // ----- Tempo -----

    // responseDeadline prima di expiresAt.
    fun deadline(g: GaraCard): Instant? = Dates.instant(g.responseDeadline) ?: Dates.instant(g.expiresAt)

    /** Differenza tra l'orario del server e quello del telefono, in millisecondi; 0 se il server non lo dà. */
    fun skewMillis(serverNow: String?, deviceNow: Instant): Long {
        // A missing or unparseable server time gives 0, so callers apply no correction. A positive
        // result means the server clock is ahead of the phone.
        val server = Dates.instant(serverNow) ?: return 0
        return server.toEpochMilli() - deviceNow.toEpochMilli()
    }

    // Sotto l'ora il contatore resta in minuti e secondi (02:14).
    fun countdown(g: GaraCard, now: Instant): String? {
        val d = deadline(g) ?: return null
        // A deadline already past is clamped to 0, so the counter shows 00:00 and never a negative
        // time. For example, 3725 s gives "1:02 h", where seconds are dropped, and 59 s gives
        // "00:59". Locale.ROOT keeps the digits the same whatever the device locale is.
        val secs = (d.epochSecond - now.epochSecond).coerceAtLeast(0)
        if (secs >= 3600) return "%d:%02d h".format(Locale.ROOT, secs / 3600, (secs % 3600) / 60)
        return "%02d:%02d".format(Locale.ROOT, secs / 60, secs % 60)
    }

    fun isUrgent(g: GaraCard, now: Instant): Boolean {
        val d = deadline(g) ?: return false
        // The difference is in whole seconds and must be below 600. A deadline already passed
        // gives a negative difference, so it also counts as urgent. A card with no deadline is
        // never urgent.
        return (d.epochSecond - now.epochSecond) < URGENT_MINUTES * 60
    }

    fun isExpired(g: GaraCard, now: Instant): Boolean {
        val d = deadline(g) ?: return false
        // A card is already expired at the exact deadline instant, because only a deadline
        // strictly later than now is still open.
        return !d.isAfter(now)
    }

    // ----- Periodo: ONE-WAY (giorno diverso) e giornaliero (un giorno solo) -----

    // end_date se c'è, altrimenti days calcolato da time/end_time; date è un fallback sul giorno di ritiro
    fun returnDay(g: GaraCard): String {
        // An empty end_date is treated as missing.
        g.endDate?.takeIf { it.isNotEmpty() }?.let { return it }
        val days = g.days
        if (days != null && days > 0) {
            // Se la riconsegna è a un'ora più tarda del ritiro, l'ultimo giorno non si conta.
            val endsLater = g.time != null && g.endTime != null && g.endTime!! > g.time!!
            return Dates.adding(if (endsLater) days - 1 else days, g.date)
        }
        // With no end date and no positive days, the return day is the pickup day, which
        // periodLine then shows as a one-day rental.
        return g.date
    }

    fun periodLine(g: GaraCard): String {
        val from = Dates.short(g.date)
        val back = returnDay(g)
        // This is the same-day case, which also covers a null date. Times "09:00" and "18:00" give
        // "<date> · 09:00–18:00", and with no times only the date is shown.
        if (back == g.date) {
            val slot = listOfNotNull(g.time, g.endTime).joinToString("–")
            return if (slot.isEmpty()) from else "$from · $slot"
        }
        // This is the multi-day case. Without an end time, the return hour falls back to the
        // pickup hour, so the same hour appears on both sides of the arrow.
        val hour = g.endTime ?: g.time
        val fromHour = g.time?.let { " $it" } ?: ""
        val backHour = hour?.let { " $it" } ?: ""
        return "$from$fromHour → ${Dates.short(back)}$backHour"
    }

    fun daysLabel(g: GaraCard): String {
        // Null, zero or negative days all read as one day.
        val n = maxOf(1, g.days ?: 1)
        return if (n == 1) t("1 giorno") else tf("%d giorni", n)
    }

    fun kindTitle(g: GaraCard): String = vehicleKind(g)?.title ?: t("Mezzo")

    // ----- Quantità: fuori da 1..20 vale 1 -----
    fun quantity(g: GaraCard): Int = GroupRental.quantity(g.quantity)
    fun isGroup(g: GaraCard): Boolean = quantity(g) > 1
    fun title(g: GaraCard): String =
        if (isGroup(g)) tf("%d × %@", quantity(g), kindTitle(g)) else kindTitle(g)
    // "per te" è falso per i gruppi: il netto è di tutta la proposta (tutte le unità).
    fun netLabel(g: GaraCard): String =
        if (isGroup(g)) tf("Netto totale per %d mezzi", quantity(g)) else t("Netto per te")

    /** Il mezzo della gara: prima category, poi kind; vale solo "van" o un valore noto di VehicleKind. */
    fun vehicleKind(g: GaraCard): VehicleKind? {
        // category is tried before kind. A value counts only if it is "van" or matches a known raw
        // value, so an unrecognised category does not hide a valid kind.
        val raw = listOf(g.category, g.kind).firstOrNull { c ->
            c == "van" || VehicleKind.entries.any { it.raw == c }
        } ?: return null
        return VehicleKind.of(raw)
    }

    // ----- Esclusiva -----

    fun exclusiveLine(g: GaraCard, now: Instant): String? {
        // The line is shown only while the exclusivity end is strictly in the future. If either
        // the instant or the clock text fails to parse, the line is hidden.
        val until = Dates.instant(g.exclusiveUntil) ?: return null
        if (!until.isAfter(now)) return null
        val clock = Dates.clock(g.exclusiveUntil) ?: return null
        return tf("Riservata a te fino alle %@", clock)
    }

    // ----- Consegna: solo con il nome -----

    fun deliveryLine(g: GaraCard): String {
        // A name that is blank after trimming falls back to pickup at the premises.
        val name = g.deliveryName?.trim()
        if (!name.isNullOrEmpty()) return tf("Consegna a %@", name)
        return t("Ritiro in sede")
    }

    // ----- Veicolo e netto -----

    // Il primo con listino; se nessuno, il primo per esclusione.
    fun defaultCandidate(g: GaraCard): GaraCandidate? =
        g.candidates.firstOrNull { it.listNet != null } ?: g.candidates.firstOrNull()

    fun cardNet(g: GaraCard): Double? {
        val listNet = defaultCandidate(g)?.listNet ?: return null
        // The net shown is capped. When a positive maxNet is at least a cent below the list net,
        // maxNet is shown instead. For example, list 130.00 with max 120.00 shows 120.00, while
        // list 120.004 with max 120.00 rounds to the same cents and shows the list net. With no
        // candidate that has a list net, the result is null.
        return g.maxNet?.takeIf { it > 0 && isAbove(listNet, it) } ?: listNet
    }

    /** Un netto è “sopra” il massimo confrontando in centesimi (no errori di virgola mobile). */
    fun isAbove(net: Double, maxNet: Double): Boolean =
        Math.round(net * 100) > Math.round(maxNet * 100)

    /**
     * A cap of zero or less gives no line.
     */
    fun maxNetLine(maxNet: Double?): String? =
        if (maxNet != null && maxNet > 0) tf("Netto massimo %@", Money.euro(maxNet)) else null

    fun netToSend(acceptList: Boolean, candidate: GaraCandidate?, typed: String, maxNet: Double? = null): NetChoice {
        // Accepting the list needs a candidate with a list net and returns Ok with a null amount,
        // or ListAboveCap when that list net is above a positive maxNet. Otherwise the typed text
        // must parse to a positive amount, which is rounded to cents before the cap check, so
        // 45.678 becomes 45.68. A maxNet of zero or less is no cap.
        val c = candidate ?: return NetChoice.Error(GareInputError.NoVehicle)
        if (acceptList) {
            val listNet = c.listNet ?: return NetChoice.Error(GareInputError.NoList)
            return if (maxNet != null && maxNet > 0 && isAbove(listNet, maxNet)) NetChoice.ListAboveCap(maxNet) else NetChoice.Ok(null)
        }
        val value = Money.parse(typed)
        return when {
            value == null || value <= 0 -> NetChoice.Error(GareInputError.BadNet)
            else -> {
                val rounded = Math.round(value * 100) / 100.0
                if (maxNet != null && maxNet > 0 && isAbove(rounded, maxNet)) NetChoice.AboveCap(maxNet)
                else NetChoice.Ok(rounded)
            }
        }
    }

    fun listAboveCap(c: GaraCandidate?, maxNet: Double?): Boolean {
        val list = c?.listNet ?: return false
        val max = maxNet ?: return false
        // Here a maxNet of zero or less never counts as a cap.
        return max > 0 && isAbove(list, max)
    }

    fun listAboveCapText(maxNet: Double): String =
        tf("Il tuo listino supera il massimo: proponi %@.", Money.euro(maxNet))

    fun aboveCapInputText(maxNet: Double): String =
        tf("Il netto massimo per questa richiesta è %@: scrivi un netto uguale o più basso.", Money.euro(maxNet))

    fun aboveCapText(message: String?, maxNet: Double?): String {
        if (maxNet != null && maxNet > 0)
            // A positive cap takes precedence over the server message. floor turns it into whole
            // euros before formatting, so 89.90 becomes 89.0.
            return tf("Per questa richiesta il netto massimo è %@: il prezzo per il cliente è già fissato.", Money.euro(floor(maxNet)))
        val m = message?.trim()
        // Without a cap, a non-blank server message is shown trimmed; otherwise a generic text is
        // shown.
        if (!m.isNullOrEmpty()) return m
        return t("Il netto supera il massimo di questa richiesta: il prezzo per il cliente è già fissato.")
    }

    /**
     * A null or unknown refusal code falls through to the generic retry message.
     */
    fun refusal(code: String?): String = when (code) {
        "closed" -> t("La gara è chiusa: è già stata scelta un'altra proposta o il tempo è finito.")
        "unavailable" -> t("Questo mezzo non è libero in quelle date.")
        "not_eligible" -> t("Questo mezzo non va bene per questa richiesta.")
        "unpriced" -> t("Questo mezzo non ha un listino per quelle date: scrivi tu il netto.")
        else -> t("Non sono riuscito a mandare la proposta, riprova.")
    }

    // ----- Le stesse gare dopo l'offerta: stati, motivo della perdita, sezione “Le mie” -----

    fun isCustomer(origin: String?): Boolean = origin == "customer"
    fun tagTitle(origin: String?): String =
        t(if (isCustomer(origin)) "Gara da cliente" else "Gara da struttura")
    fun originTitle(origin: String?, partnerName: String?): String {
        if (isCustomer(origin)) return t("Gara da cliente")
        // A blank partner name is dropped, and a non-blank one is trimmed before use.
        val partner = partnerName?.takeIf { it.isNotBlank() }
        return if (partner == null) t("Gara da struttura")
        else tf("Gara da struttura · %@", partner.trim())
    }
    // cliente: solo il luogo; struttura: il partner e il luogo
    fun whoLine(g: GaraCard): String {
        val parts = if (isCustomer(g.origin)) listOf(g.placeName)
        else listOf(g.partnerName, g.placeName)
        // Null and empty parts are dropped, so a missing partner leaves only the place, with no
        // stray separator.
        return parts.filterNotNull().filter { it.isNotEmpty() }.joinToString(" · ")
    }

    /**
     * The when covers every GaraOfferStatus with no else branch, so a new status fails to compile
     * until it is given a title.
     */
    fun statusTitle(o: MyGaraOffer): String = when (o.status) {
        GaraOfferStatus.Pending -> t("Proposta inviata")
        GaraOfferStatus.SentToGuest -> t("Proposta mostrata al cliente")
        GaraOfferStatus.Won -> t("Vinta: il noleggio è tuo")
        GaraOfferStatus.Lost -> t("Non scelta")
        GaraOfferStatus.Withdrawn -> t("Ritirata")
    }
    // chiavi note del server; una voce sconosciuta si mostra solo se è già un testo (contiene spazi)
    fun lossText(o: MyGaraOffer): String? {
        // Only lost offers have a loss text, and a null reason gives none.
        if (o.status != GaraOfferStatus.Lost) return null
        val reason = o.lossReason ?: return null
        // Known keys map to fixed sentences, and an empty reason gives null. Any other value is
        // shown as it is only if it contains a space, so "Prezzo troppo alto" appears while an
        // unknown key such as "nuovo_motivo" is hidden.
        return when (reason) {
            "" -> null
            "prezzo" -> t("È stata scelta una proposta con un prezzo più basso.")
            "gara_chiusa" -> t("La gara è stata annullata o è scaduta.")
            "cliente_rinuncia" -> t("Il cliente ha rinunciato.")
            "cliente_non_paga" -> t("Il cliente non ha pagato in tempo.")
            "veicolo" -> t("È stato scelto un mezzo diverso.")
            "gara_modificata" -> t("La richiesta è cambiata.")
            "altra_offerta" -> t("È stata scelta un'altra proposta.")
            else -> reason.takeIf { it.contains(' ') }
        }
    }

    // “A te”: le aperte, meno quelle con già un'offerta, meno quelle finite.
    fun toAnswer(b: GareBoard, now: Instant): List<GaraCard> {
        // Job ids that already have an offer are collected into a set, so each open card is
        // checked in constant time. Expired cards are dropped using the same now as the other time
        // checks.
        val answered = b.mine.map { it.jobId }.toSet()
        return b.open.filter { it.jobId !in answered && !isExpired(it, now) }
    }
}
