/*
 * Opens a handover with the drafted damages, then fills the screen states from the reply. Saved
 * damages are set first, since each draft's photos are staged in pending against them; the
 * handover and its photo count follow. A failure sets error instead.
 */
package it.selvitro.rental.ui

import android.net.Uri

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.Damage
import it.selvitro.rental.data.Handover
import it.selvitro.rental.data.HandoverLogic
import it.selvitro.rental.data.RentalRequest
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.userMessage

/** Opens the handover with the drafted damages and stages their photos for upload. */
suspend fun saveHandoverDamages(
    drafts: MutableState<List<DamageDraft>>,
    client: ApiClient,
    request: RentalRequest,
    kind: String,
    usesFuel: Boolean,
    unitId: MutableState<String>,
    km: MutableState<String>,
    fuel: MutableState<Int>,
    pending: SnapshotStateMap<String, List<Uri>>,
    saved: MutableState<List<Damage>>,
    handover: MutableState<Handover?>,
    photoCount: MutableState<Int>,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // Sends only each draft's id and note; photos stay local until the handover exists.
    val sent = drafts.value.map { Damage(it.id, it.note) }
    attempt {
        openHandoverRequest(client, request, kind, usesFuel, sent, unitId, km, fuel)
    }.onSuccess { opened ->
        saved.value = opened.damages ?: emptyList()
        // Stage each draft's photos against the damages now saved on the handover.
        pending.putAll(HandoverLogic.pendingPhotos(drafts.value.map { it.id to it.photos }, saved.value))
        handover.value = opened
        // Counts photos already on the opened handover, before any staged upload.
        photoCount.value = opened.photos.size
    }.onFailure { error.value = it.userMessage() }
    // Cleared whether opening worked or failed.
    busy.value = false
}
