/*
 * Holds an account as a serializable record where only state is required, so input that leaves out
 * any other field decodes it as null or as an empty model list.
 */
package it.selvitro.rental.data

import kotlinx.serialization.Serializable

@Serializable
data class Account(
    val state: AccountState,
    val email: String? = null,
    val businessName: String? = null,
    val firstName: String? = null,
    val lastName: String? = null,
    val phone: String? = null,
    val vatNumber: String? = null,
    val pickupAddress: String? = null,
    val city: String? = null,
    val models: List<RentalModel> = emptyList(),
)
