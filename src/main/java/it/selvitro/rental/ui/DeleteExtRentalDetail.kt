/*
 * Deletes an external rental by its id.
 */
package it.selvitro.rental.ui

import it.selvitro.rental.data.ApiClient

/** Elimina il noleggio esterno. */
suspend fun deleteExtRentalDetail(api: ApiClient, id: String) {
    // extRentalDetailDelete wraps this call in attempt.
    api.deleteExtRental(id)
}
