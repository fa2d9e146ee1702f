/*
 * Helpers that turn external rental data into display text and time values. Month keys use the
 * `yyyy-MM` form for the current month, shifting and titles. Date and time are combined into
 * Rome-zoned instants, and labels are built from an `ExtRental`'s nullable fields with fallbacks.
 * The object holds no mutable state, so its functions can be called in any order.
 */
package it.selvitro.rental.data

import java.time.LocalDate
import java.time.LocalTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Logica di supporto per i noleggi esterni: mesi, istanti, fasce orarie ed etichette.
 */
object ExtLogic {

    /**
     * The current month and every instant built here use this fixed zone, so the results do not
     * depend on the device's own time zone.
     */
    private val rome: ZoneId = ZoneId.of("Europe/Rome")
    /**
     * The same pattern both parses and formats month keys, so shifting December by one month
     * yields January of the next year in the same form.
     */
    private val monthFormat = DateTimeFormatter.ofPattern("yyyy-MM")

    /** Testo dell'avviso di sovra-prenotazione: distingue "nessun mezzo libero" da "meno mezzi liberi del richiesto". */
    fun overbookingText(available: Int, quantity: Int): String = when {
        // Zero or negative availability picks the message without counts, and the requested
        // quantity is ignored in that case.
        available <= 0 -> t("In quelle date non hai mezzi liberi di questo modello: salvando, li avresti venduti due volte.")
        else -> tf("In quelle date hai solo %d mezzi liberi di questo modello e ne stai segnando %d.", available, quantity)
    }

    /** Mese corrente come `YYYY-MM`. */
    fun currentMonth(): String = YearMonth.now(rome).format(monthFormat)

    /** Mese spostato di [delta] mesi rispetto a [key]; se [key] non è valido viene restituito com'è. */
    fun shiftMonth(key: String, delta: Int): String =
        runCatching { YearMonth.parse(key, monthFormat).plusMonths(delta.toLong()).format(monthFormat) }.getOrDefault(key)

    /** Titolo del mese [key], ricavato dal primo giorno del mese. */
    fun monthTitle(key: String): String = Dates.month("$key-01")

    /** Un istante `YYYY-MM-DD` + `HH:mm`, interpretato a Roma; `null` se data o ora non sono valide. */
    fun iso(day: String, time: String): String? = runCatching {
        // Each part is parsed separately and any parse failure becomes null. For example, 10:00 in
        // winter (UTC+1) gives an instant ending in 09:00Z.
        LocalDate.parse(day).atTime(LocalTime.parse(time)).atZone(rome).toInstant().toString()
    }.getOrNull()

    /** Le fasce di mezz'ora della giornata, da 00:00 a 23:30. */
    val timeSlots: List<String> = (0 until 48).map { "%02d:%02d".format(Locale.ROOT, it / 2, (it % 2) * 30) }

    /** L'ora data, o 10:00 se manca. */
    fun slotOf(time: String?): String = time?.takeIf { it in timeSlots } ?: time ?: "10:00"

    /** Canale del noleggio: il fornitore, oppure "Diretto". */
    fun channelLabel(r: ExtRental): String = r.supplierName ?: t("Diretto")

    /** Modello (o mezzo), quantità se maggiore di uno, e operatore esterno se presente. */
    fun title(r: ExtRental): String {
        // The model name is preferred, then the vehicle label, then a generic fallback.
        val model = r.modelName ?: r.vehicleLabel ?: t("Noleggio")
        // A quantity of 3 adds " ×3", while 1 or less adds nothing.
        val qty = if (r.quantity > 1) " ×${r.quantity}" else ""
        val ext = r.externalOperatorName
        return if (ext != null) "$model$qty · $ext" else "$model$qty"
    }

    /**
     * The result reads pickup → return, and either side shows its raw string when short formatting
     * returns null.
     */
    fun interval(r: ExtRental): String {
        val s = Dates.shortWithTime(r.pickupAt) ?: r.pickupAt
        val e = Dates.shortWithTime(r.returnAt) ?: r.returnAt
        return "$s → $e"
    }
}
