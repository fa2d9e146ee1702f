/*
 * Serializable kilometre data whose limitPerDay, extraNet and unlimited fields are nullable.
 */
package it.selvitro.rental.data

import kotlinx.serialization.Serializable

@Serializable
data class KmInfo(
    val limitPerDay: Int? = null,
    val extraNet: Double? = null,
    val unlimited: Boolean? = null,
)
