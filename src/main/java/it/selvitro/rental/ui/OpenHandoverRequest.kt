/*
 * Opens a handover on the server from a rental request and the form states, read once at call
 * time.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState

import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.Damage
import it.selvitro.rental.data.Handover
import it.selvitro.rental.data.RentalRequest

/**
 * Km text that is not a whole number, such as "12.5", goes as null; fuel goes as null unless
 * usesFuel.
 * No plate picked ("") goes as null, so the server asks for one where the model needs it.
 */
suspend fun openHandoverRequest(
    client: ApiClient,
    request: RentalRequest,
    kind: String,
    usesFuel: Boolean,
    drafts: List<Damage>,
    unitId: MutableState<String>,
    km: MutableState<String>,
    fuel: MutableState<Int>,
): Handover = client.openHandover(
    requestId = request.id,
    kind = kind,
    unitId = unitId.value.ifEmpty { null },
    km = km.value.toIntOrNull(),
    fuelLevel = if (usesFuel) fuel.value else null,
    damages = drafts,
)
