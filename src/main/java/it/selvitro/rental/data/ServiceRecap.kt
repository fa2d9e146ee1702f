/*
 * The recap of the services of a booking that the staff sends in a thread, for the operator to
 * acknowledge or to report a problem on one service.
 */
package it.selvitro.rental.data

import kotlinx.serialization.Serializable

@Serializable
data class ServiceRecap(
    val id: String,
    /** The Rome day the services are for. */
    val day: String? = null,
    val status: String? = null,
    val canAnswer: Boolean? = null,
    val services: List<RecapService> = emptyList(),
    val problems: List<RecapProblem>? = null,
)

@Serializable
data class RecapService(
    val id: String,
    val title: String = "",
    val time: String? = null,
    val pickSub: String? = null,
    val lines: List<String> = emptyList(),
    val net: Double? = null,
    val balanceToCollect: Double? = null,
)

@Serializable
data class RecapProblem(
    val serviceId: String? = null,
    val note: String = "",
)
