/*
 * Groups account, company, vehicle-kind, pickup, document and terms data into one object that
 * kotlinx.serialization can encode and decode.
 */
package it.selvitro.rental.data

import kotlinx.serialization.Serializable

/** Payload del wizard di onboarding. */
@Serializable
data class OnboardingPayload(
    val account: AccountPart,
    val company: Company,
    val vehicleKinds: List<String>,
    val pickup: Pickup,
    val documents: List<String>,
    val termsAccepted: Boolean,
) {
    /**
     * The phone field is nullable but has no default, so callers must still pass it explicitly,
     * even as null.
     */
    @Serializable
    data class AccountPart(
        val email: String,
        val password: String,
        val firstName: String,
        val lastName: String,
        val phone: String?,
    )

    @Serializable
    data class Company(
        val businessName: String,
        val vatNumber: String,
        val city: String?,
    )

    /**
     * The lat and lng fields default to null, so callers can leave them out; hours has no default
     * and must be given.
     */
    @Serializable
    data class Pickup(
        val address: String,
        val lat: Double? = null,
        val lng: Double? = null,
        val hours: String?,
    )
}
