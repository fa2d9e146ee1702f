/*
 * Net-value outcome: accepted (possibly null), above a cap with its maximum, or an input error.
 */
package it.selvitro.rental.data

sealed interface NetChoice {
    data class Ok(val net: Double?) : NetChoice
    data class AboveCap(val maxNet: Double) : NetChoice
    data class ListAboveCap(val maxNet: Double) : NetChoice
    data class Error(val error: GareInputError) : NetChoice
}
