/*
 * Records collection of an external rental using the amount the user typed.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.Money

/** Registra l'incasso del noleggio esterno con l'importo inserito. */
suspend fun collectExtRentalDetail(api: ApiClient, id: String, amount: MutableState<String>) {
    // The text is parsed to Money first, so collectExtRental never gets the raw string.
    api.collectExtRental(id, Money.parse(amount.value))
}
