/*
 * Marks an external rental as settled on the supplier side.
 */
package it.selvitro.rental.ui

import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.ExtRental

/** Salda il noleggio lato fornitore. */
suspend fun settleRentalAsSupplier(api: ApiClient, rental: ExtRental) {
    // The role string tells settle which side is settling.
    api.settle(rental.id, "supplier")
}
