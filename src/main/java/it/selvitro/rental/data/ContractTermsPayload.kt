package it.selvitro.rental.data

import kotlinx.serialization.Serializable

/**
 * Payload dei termini contrattuali: flag di disponibilità e termini opzionali.
 */
@Serializable
data class ContractTermsPayload(
    val available: Boolean? = null,
    val terms: ContractTerms? = null,
)
