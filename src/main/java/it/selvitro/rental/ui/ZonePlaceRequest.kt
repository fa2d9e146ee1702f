/*
 * Links a place to a zone by its slug; nothing wraps the call or reloads, so failures reach the
 * caller.
 */
package it.selvitro.rental.ui

import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.DeliveryPlace
import it.selvitro.rental.data.DeliveryZone

internal suspend fun zonePlaceRequest(api: ApiClient, zone: DeliveryZone, place: DeliveryPlace) {
    api.setZonePlace(zone.id, place.slug)
}
