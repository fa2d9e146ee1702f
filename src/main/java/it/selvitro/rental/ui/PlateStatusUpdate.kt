/*
 * Sends a plate's new status to the API, keyed by the plate's id, without catching any failure.
 */
package it.selvitro.rental.ui

import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.Plate
import it.selvitro.rental.data.UnitStatus

internal suspend fun plateStatusUpdate(api: ApiClient, plate: Plate, status: UnitStatus) {
    api.setPlateStatus(plate.id, status)
}
