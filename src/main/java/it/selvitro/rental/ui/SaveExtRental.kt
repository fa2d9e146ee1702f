/*
 * Saves an ExtRental form: a null id creates a new record, and any other id updates that record.
 */
package it.selvitro.rental.ui

import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.ExtRental
import it.selvitro.rental.data.ExtRentalForm

suspend fun saveExtRental(
    id: String?,
    client: ApiClient,
    form: ExtRentalForm,
    confirm: Boolean,
): ExtRental =
    if (id == null) client.createExtRental(form.body(confirm))
    else client.updateExtRental(id, form.body(confirm))
