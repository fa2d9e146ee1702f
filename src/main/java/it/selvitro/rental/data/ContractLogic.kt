/*
 * Turns stored contract, document and licence-check codes into Italian display strings passed
 * through t, and reorders hyphenated dates; the functions are independent and keep no state.
 */
package it.selvitro.rental.data

/** Etichette e date del contratto. */
object ContractLogic {

    /**
     * Only input that splits into exactly three parts is reordered, so "a-b-c" becomes "c/b/a";
     * any other shape comes back unchanged.
     */
    fun fullDate(ymd: String): String {
        val p = ymd.split("-")
        return if (p.size == 3) "${p[2]}/${p[1]}/${p[0]}" else ymd
    }

    /**
     * Null or any unrecognised status falls to the missing label.
     */
    fun documentsLabel(s: String?): String = when (s) {
        "uploaded" -> t("Caricati")
        "to_verify" -> t("Da verificare")
        "verified" -> t("Verificati")
        else -> t("Mancanti")
    }

    /**
     * Null and any unknown value give the to-send label.
     */
    fun contractLabel(s: String?): String = t(
        when (s) { "signed" -> "Firmato"; "sent" -> "Inviato"; else -> "Da inviare" }
    )

    fun kindLabel(k: String): String = t(
        when (k) { "licence_front" -> "Patente, fronte"; "licence_back" -> "Patente, retro"
                   else -> "Documento d'identit\u00e0" }
    )

    /**
     * Unknown check codes come back raw, without going through t.
     */
    fun checkLabel(code: String): String = when (code) {
        "expired" -> t("Patente scaduta al ritiro.")
        "expires_during_rental" -> t("La patente scade durante il noleggio.")
        "under_min_age" -> t("Il cliente non ha l'et\u00e0 minima del mezzo.")
        "name_mismatch" -> t("Il nome sulla patente non coincide con quello della prenotazione.")
        "category_b_for_a1" -> t(
            "Solo patente B per un 125: valida in Italia se italiana, decidi tu al banco."
        )
        "category_missing" -> t("Categoria della patente non adatta al mezzo.")
        else -> code
    }

}
