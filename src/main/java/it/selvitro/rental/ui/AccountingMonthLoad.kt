/*
 * Forwards a month load unchanged to accountingMonthScreenLoad, handing over the client, month,
 * and the filter, data and error states.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.RentalAccounting

suspend fun accountingMonthLoad(
    api: ApiClient,
    month: String,
    filter: MutableState<String>,
    data: MutableState<RentalAccounting?>,
    error: MutableState<String?>
) = accountingMonthScreenLoad(api, month, filter, data, error)
