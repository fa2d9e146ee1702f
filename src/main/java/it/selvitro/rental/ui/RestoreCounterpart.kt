/*
 * Restores an archived counterpart by id, passing true (restore) as the second argument, unlike
 * counterpartSheetArchive.
 */
package it.selvitro.rental.ui

import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.Counterpart

suspend fun restoreCounterpart(api: ApiClient, counterpart: Counterpart) {
    api.archiveCounterpart(counterpart.id, true)
}
