/*
 * Marks an external rental as settled on the operator side.
 */
package it.selvitro.rental.ui

import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.ExtRental

/** Salda il noleggio lato operatore. */
suspend fun settleRentalAsOperator(api: ApiClient, rental: ExtRental) {
    // The role string tells settle which side is settling.
    api.settle(rental.id, "operator")
}
