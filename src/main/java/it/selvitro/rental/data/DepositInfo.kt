package it.selvitro.rental.data

import kotlinx.serialization.Serializable

/** Deposit and excess of a model, in euro. */
@Serializable
data class DepositInfo(
    val securityDeposit: Double? = null,
    val excessAmount: Double? = null,
)
