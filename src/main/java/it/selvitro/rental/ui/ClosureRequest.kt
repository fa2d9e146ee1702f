package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.ClosureResult

// The end date is never earlier than the start date; a blank reason is sent as null.
internal suspend fun closureRequest(
    api: ApiClient,
    modelId: MutableState<String?>,
    from: MutableState<String>,
    to: MutableState<String>,
    reason: MutableState<String>,
) =
    api.close(modelId.value, from.value, maxOf(from.value, to.value), reason.value.trim().ifBlank { null })
