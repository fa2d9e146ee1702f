/*
 * The auto-accept thresholds the Profile offers, each as the hours of advance sent in
 * DirectSettingsBody.autoAcceptHours and a display label.
 */
package it.selvitro.rental.data

import kotlin.math.abs

enum class ThresholdOption(val hours: Int) {
    H0(0), D1(24), D2(48), D3(72), D7(168), D14(336);

    /**
     * Computed on each access by passing the Italian text through t().
     */
    val title: String
        get() = t(when (this) {
            H0 -> "Nessuna"
            D1 -> "1 giorno"
            D2 -> "2 giorni"
            D3 -> "3 giorni"
            D7 -> "7 giorni"
            D14 -> "14 giorni"
        })

    companion object {
        /** The entry nearest [hours]; of two as near, the shorter. */
        fun nearest(hours: Int): ThresholdOption = entries.minBy { abs(it.hours - hours) }
    }
}
