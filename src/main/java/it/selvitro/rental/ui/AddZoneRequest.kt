/*
 * Adds a place as a zone, sending the net amount the user typed.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.DeliveryPlace
import it.selvitro.rental.data.Money

internal suspend fun addZoneRequest(
    api: ApiClient,
    place: DeliveryPlace,
    net: MutableState<String>,
) {
    // When Money.parse returns null, the amount sent is 0.0.
    api.addZone(place.slug, Money.parse(net.value)?.toDouble() ?: 0.0)
}
