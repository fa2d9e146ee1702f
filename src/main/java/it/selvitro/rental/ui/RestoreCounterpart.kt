/*
 * Archives a counterpart by id, passing true as the second argument, unlike
 * counterpartSheetArchive.
 */
package it.selvitro.rental.ui

import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.Counterpart

suspend fun counterpartsArchive(api: ApiClient, counterpart: Counterpart) {
    api.archiveCounterpart(counterpart.id, true)
}
