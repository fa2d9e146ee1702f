/*
 * Converts euro amounts between numbers and text. euro formats for display in the device locale.
 * parse reads typed input with a comma or dot decimal and rejects NaN and overflow to infinity.
 * field fills form inputs and drops ".0" from whole values.
 */
package it.selvitro.rental.data

import java.text.NumberFormat
import java.util.Locale

/**
 * Formattazione e lettura degli importi in euro.
 */
object Money {
    /** "€ 84" se intero, altrimenti "€ 84,50", coi separatori della piazza */
    fun euro(v: Double): String {
        val nf = NumberFormat.getNumberInstance(Locale.getDefault()).apply {
            // Whole values show no decimals, and others always show two. For example, 84.5 becomes
            // "84,50" in an Italian locale.
            minimumFractionDigits = if (v == Math.rint(v)) 0 else 2
            maximumFractionDigits = 2
        }
        return "\u20ac " + nf.format(v)
    }

    /** "35,50" / "35.5" / " 44 " → 35.5 / 44.0 · null se non è numero */
    fun parse(text: String): Double? = text.trim().replace(",", ".").toDoubleOrNull()
        ?.takeIf { kotlin.math.abs(it) <= Double.MAX_VALUE }

    /** 84.0 → "84" · 84.5 → "84.5" · per i campi di testo del listino */
    fun field(v: Double?): String = when {
        v == null -> ""
        v == Math.rint(v) -> v.toLong().toString()
        else -> v.toString()
    }
}
