package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.ExtRental

/** Ricarica il noleggio esterno aggiornato. */
suspend fun extRentalDetailReload(api: ApiClient, id: String, rental: MutableState<ExtRental?>, error: MutableState<String?>) =
    loadExtRental(api, id, rental, error)
