/*
 * Validates and converts an operator's editable season row, keeping every net as raw text until
 * the row is saved. problem reports the first blocking error, season builds a Season that keeps
 * only positive parsed nets, and of turns a stored Season back into text fields. overlap checks
 * the rows against each other.
 */
package it.selvitro.rental.data

import java.util.UUID

/**
 * Lo stato interno della riga in modifica: i tre campi descrittivi più uno
 * netto per fascia, tenuti come testo così come li ha digitati l'operatore.
 */
data class SeasonForm(
    val key: String = UUID.randomUUID().toString(),
    val name: String,
    val from: String,
    val to: String,
    val nets: Map<Int, String> = emptyMap(),
    val halfDay: String = "",
) {
    /** Errore visibile, o null se la stagione è salvabile. */
    fun problem(halfDayEnabled: Boolean): String? {
        if (name.isBlank()) return t("Ogni stagione vuole un nome.")
        if (to < from) return t("La fine della stagione viene prima dell'inizio.")
        // The one-day net is mandatory, so blank or unparseable text counts as zero and fails
        // here.
        if ((Money.parse(nets[1].orEmpty()) ?: 0.0) <= 0) return t("Indica almeno il netto di 1 giorno.")
        // Other bands are optional, so blank ones are skipped, but filled text that Money.parse
        // rejects becomes zero and is refused.
        for (band in TierBand.entries) {
            if (band == TierBand.One) continue
            val text = nets[band.minDays].orEmpty().trim()
            if (text.isEmpty()) continue
            if ((Money.parse(text) ?: 0.0) <= 0) return t("I netti devono essere maggiori di zero.")
        }
        // The half-day net is checked only when the feature is on and the field is filled.
        if (halfDayEnabled && halfDay.isNotBlank() && (Money.parse(halfDay) ?: 0.0) <= 0) {
            return t("Netto della mezza giornata non valido.")
        }
        return null
    }

    /** La stagione ricavata dalla riga. Il netto della mezza giornata si tiene
     * solo se la mezza giornata è abilitata. */
    fun season(halfDayEnabled: Boolean): Season =
        Season(
            name = name.trim(),
            dateFrom = from,
            dateTo = to,
            tiers = TierBand.entries.mapNotNull { band ->
                Money.parse(nets[band.minDays].orEmpty())
                    ?.takeIf { it > 0 }
                    ?.let { RateTier(band.minDays, it) }
            },
            halfDayNet = if (halfDayEnabled) Money.parse(halfDay)?.takeIf { it > 0 } else null,
        )

    companion object {
        // The form gets a fresh random key, and the season's id is not copied.
        fun of(s: Season): SeasonForm = SeasonForm(
            name = s.name,
            from = s.dateFrom,
            to = s.dateTo,
            nets = s.tiers.associate { it.minDays to Money.field(it.netPerDay) },
            halfDay = Money.field(s.halfDayNet),
        )

        /** La prima sovrapposizione tra le righe, nominata per l'operatore. */
        fun overlap(list: List<SeasonForm>): String? {
            val ordered = list.sortedBy { it.from }
            for (index in 1 until ordered.size) {
                // After sorting by start date, each row is compared only with the one before it. A
                // start equal to the previous end still counts, so two seasons sharing a boundary
                // day overlap.
                if (ordered[index].from <= ordered[index - 1].to) {
                    return tf("Le stagioni «%@» e «%@» si sovrappongono.", ordered[index - 1].name, ordered[index].name)
                }
            }
            return null
        }
    }
}
