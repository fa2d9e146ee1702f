/*
 * Lists the account states, each encoded as its SerialName string rather than its Kotlin constant
 * name.
 */
package it.selvitro.rental.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class AccountState {
    @SerialName("active") Active,
    @SerialName("in_review") InReview,
    @SerialName("suspended") Suspended,
    @SerialName("not_operator") NotOperator,
}
