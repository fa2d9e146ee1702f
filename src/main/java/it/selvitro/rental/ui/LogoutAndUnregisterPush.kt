/*
 * Unregisters push first, then logs out and bumps DataRefresh so observers reload.
 */
package it.selvitro.rental.ui

import it.selvitro.rental.RentalAppGraph
import it.selvitro.rental.data.DataRefresh
import it.selvitro.rental.push.RentalPush

private suspend fun logoutAndUnregisterPush() {
    RentalPush.unregister()
    RentalAppGraph.auth.logout(); DataRefresh.bump()
}
