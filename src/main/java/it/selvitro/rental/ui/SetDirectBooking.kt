/*
 * Passes the on flag to ApiClient.setDirectBooking and returns its DirectBookingOptIn result.
 */
package it.selvitro.rental.ui

import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.DirectBookingOptIn

internal suspend fun setDirectBooking(api: ApiClient, on: Boolean): DirectBookingOptIn =
    api.setDirectBooking(on)
