package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.Plate

// The end date is never earlier than the start date; a blank reason is sent as null.
internal suspend fun maintenanceBlockRequest(
    api: ApiClient,
    plate: Plate,
    from: MutableState<String>,
    to: MutableState<String>,
    reason: MutableState<String>,
) =
    api.addBlock(plate.id, from.value, maxOf(from.value, to.value), reason.value.trim().ifBlank { null })
