/*
 * The notifications reply behind the tab badges: a list of items, each with its type
 * (new_request, request_update, ...) and the request it is about.
 */
package it.selvitro.rental.data

import kotlinx.serialization.Serializable

@Serializable
data class RentalNotifications(val data: List<RentalNotification> = emptyList())

@Serializable
data class RentalNotification(val type: String, val requestId: String? = null)
