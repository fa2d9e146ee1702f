/*
 * Passes the client and states unchanged to accountingScreenLoad; unlike the month load, the year
 * is a mutable state.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.RentalAccounting

suspend fun accountingYearLoad(
    api: ApiClient,
    year: MutableState<Int>,
    data: MutableState<RentalAccounting?>,
    error: MutableState<String?>
) = accountingScreenLoad(api, year, data, error)
