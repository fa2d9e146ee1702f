/*
 * Holds a rental model's details as a serializable body whose fields are all optional, so any
 * subset of them can be carried.
 */
package it.selvitro.rental.data

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so decoding an object that lacks any key still succeeds and
 * leaves that field null.
 */
@Serializable
data class ModelBody(
    val name: String? = null,
    val kind: String? = null,
    val locationSlug: String? = null,
    val description: String? = null,
    val dailyCapacity: Int? = null,
    val minAge: Int? = null,
    val licenceCategory: String? = null,
    val licenceYears: Int? = null,
    val securityDeposit: Double? = null,
    val excessAmount: Double? = null,
    val fuelPolicy: String? = null,
    val kmLimitPerDay: Int? = null,
    val kmExtraNet: Double? = null,
    val kmUnlimited: Boolean? = null,
    val halfDayEnabled: Boolean? = null,
    val images: List<String>? = null,
    val seasons: List<Season>? = null
)
