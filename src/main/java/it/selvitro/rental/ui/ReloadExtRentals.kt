/*
 * Reloads ExtRentals by passing the client and the month, data and error states to load.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.ExtRentalsResponse

suspend fun reloadExtRentals(
    client: ApiClient,
    month: MutableState<String>,
    data: MutableState<ExtRentalsResponse?>,
    error: MutableState<String?>,
) {
    // The same MutableState objects are passed on, so any values load writes into them reach this
    // function's caller.
    extRentalsScreenLoad(client, month, data, error)
}
