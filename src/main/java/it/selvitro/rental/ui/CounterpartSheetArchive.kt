/*
 * Archives one counterpart by id through the API client, passing no second argument.
 */
package it.selvitro.rental.ui

import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.Counterpart

suspend fun counterpartSheetArchive(api: ApiClient, counterpart: Counterpart) {
    api.archiveCounterpart(counterpart.id)
}
