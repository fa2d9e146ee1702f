/*
 * Holds a rental contract's optional fees, limits and policy text, where null means a term is
 * unset.
 */
package it.selvitro.rental.data

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so kotlinx.serialization can decode input that omits any of
 * these fields.
 */
@Serializable
data class ContractTerms(
    val securityDeposit: Double? = null,
    val excessAmount: Double? = null,
    val kmIncludedPerDay: Int? = null,
    val kmExtraFee: Double? = null,
    val fuelPolicy: String? = null,
    val lateFeePerHour: Double? = null,
    val refuelFee: Double? = null,
    val cleaningFee: Double? = null,
    val lostKeyFee: Double? = null,
    val extraText: String? = null
)
