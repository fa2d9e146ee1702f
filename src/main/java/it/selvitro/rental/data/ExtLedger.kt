package it.selvitro.rental.data

import kotlinx.serialization.Serializable

/**
 * Importi e stato di cassa di un noleggio esterno.
 *
 * Ogni campo ha un default, quindi in serializzazione può mancare.
 */
@Serializable
data class ExtLedger(
    val incasso: Double = 0.0,
    val avere: Double = 0.0,
    val dare: Double = 0.0,
    val riscosso: Boolean = false,
    val incassato: Boolean = false,
)
