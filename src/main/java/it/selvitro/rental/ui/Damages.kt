/*
 * Records vehicle damages for a handover and manages their photos. DamageEditor builds unsaved
 * damage drafts with local photos and hands each new list to its caller. DamageList and
 * DamageUploads show damages that are already saved, and all three draw their images through
 * DamageThumbs. DamageUploads sends queued photos for saved damages through the `pending` and
 * `uploaded` maps, which the caller owns and which are keyed by damage id. damagesReady reads
 * those same maps to decide whether every damage has its photos.
 */
package it.selvitro.rental.ui

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.v2.NccButton
import it.selvitro.core.design.v2.NccButtonStyle
import it.selvitro.core.design.v2.NccCard
import it.selvitro.core.design.v2.NccNotice
import it.selvitro.core.design.v2.NccNoticeTone
import it.selvitro.core.design.v2.NccSectionTitle
import it.selvitro.rental.RentalAppGraph
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.Damage
import it.selvitro.rental.data.HandoverLogic
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.t
import it.selvitro.rental.data.tf
import it.selvitro.rental.data.userMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Whether the device has any camera the system can launch. */
fun hasCamera(context: Context): Boolean =
    context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)

/** Renders a row of remote and local damage photos; tapping one opens it full screen. */
@Composable
fun DamageThumbs(
    urls: List<String> = emptyList(),
    local: List<Uri> = emptyList(),
    dimmedFrom: Int = Int.MAX_VALUE,
    tag: String = "damage-thumb",
    onRemove: ((Int) -> Unit)? = null,
) {
    // Holds either a remote URL string or a local Uri, which is why it is typed Any?. AsyncImage
    // accepts both as a model, and null means no preview dialog is shown.
    val preview = remember { mutableStateOf<Any?>(null) }
    Row(
        Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Remote images come first and are never dimmed or removable. The index in their test tag
        // counts only within `urls`.
        urls.forEachIndexed { i, url ->
            AsyncImage(
                model = url,
                contentDescription = t("Foto del danno"),
                contentScale = ContentScale.Crop,
                modifier =
                    Modifier
                        .size(88.dp, 66.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(BkColor.card2)
                        .clickable { preview.value = url }
                        .testTag("$tag-url-$i"),
            )
        }
        // The index restarts at 0 here, so `dimmedFrom` and `onRemove` refer to positions in
        // `local` and not in the whole row. For example, with dimmedFrom = 2 and three Uris, only
        // the third is drawn faded.
        local.forEachIndexed { i, uri ->
            Column(
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // With the default dimmedFrom of Int.MAX_VALUE, no index reaches the threshold, so
                // nothing is dimmed.
                AsyncImage(
                    model = uri,
                    contentDescription = t("Foto del danno"),
                    contentScale = ContentScale.Crop,
                    modifier =
                        Modifier
                            .size(88.dp, 66.dp)
                            .clip(RoundedCornerShape(10.dp))
                            .background(BkColor.card2)
                            .alpha(if (i >= dimmedFrom) 0.45f else 1f)
                            .clickable { preview.value = uri }
                            .testTag("$tag-$i"),
                )
                // The remove link appears only when a callback is supplied. DamageEditor supplies
                // one for its draft photos, while the saved-damage views do not.
                if (onRemove != null) {
                    Txt(
                        t("Rimuovi"),
                        size = 13,
                        weight = FontWeight.SemiBold,
                        color = BkColor.danger,
                        modifier = Modifier.clickable { onRemove(i) }.testTag("$tag-remove-$i"),
                    )
                }
            }
        }
    }
    // The dialog sits outside the Row and is composed whenever preview is set. The back gesture, a
    // tap on the backdrop and the close button all clear the same state.
    preview.value?.let { target ->
        Dialog(
            onDismissRequest = { preview.value = null },
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            // Tapping the black backdrop closes the preview.
            Box(
                Modifier.fillMaxSize().background(Color.Black).clickable { preview.value = null },
            ) {
                AsyncImage(
                    model = target,
                    contentDescription = t("Foto del danno"),
                    contentScale = ContentScale.Fit,
                    modifier = Modifier.fillMaxSize(),
                )
                // Declared after the image so it is drawn on top of it in the top-end corner.
                IconButton(
                    onClick = { preview.value = null },
                    modifier = Modifier.align(Alignment.TopEnd).padding(12.dp),
                ) { Icon(Icons.Filled.Close, contentDescription = t("Chiudi"), tint = Color.White) }
            }
        }
    }
}

/** Lists saved handover damages and their existing photos. */
@Composable
fun DamageList(
    damages: List<Damage>,
    tag: String = "damage",
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Each damage gets its own tag suffix, so thumbnails from different damages stay
        // distinguishable. Damages without photos show only their note.
        damages.forEachIndexed { i, d ->
            Txt("• ${d.note}", size = 14)
            if (d.photos.isNotEmpty()) DamageThumbs(urls = d.photos, tag = "$tag-$i")
        }
    }
}

/** Lets the operator add damages with up to four photos from the camera or the library. */
@Composable
fun DamageEditor(
    damages: List<DamageDraft>,
    onChange: (List<DamageDraft>) -> Unit,
) {
    // The note and photos of the damage being composed live only in remembered state. Committed
    // drafts exist only in the list that is passed to onChange.
    val context = LocalContext.current
    val note = remember { mutableStateOf("") }
    val photos = remember { mutableStateListOf<Uri>() }
    val capture = remember { mutableStateOf<Uri?>(null) }
    // Reading the snapshot list's size here triggers recomposition whenever photos change. For
    // example, three photos give remaining = 1, so the capture button is still shown.
    val remaining = HandoverLogic.MAX_DAMAGE_PHOTOS - photos.size
    // TakePicture reports only a success flag, so the target Uri is kept in `capture` until the
    // result arrives.
    val camera =
        rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
            capture.value?.let { if (ok && photos.size < HandoverLogic.MAX_DAMAGE_PHOTOS) photos.add(it) }
            capture.value = null
        }
    // The picker allows four items, but take() trims the result to the free slots. With three
    // photos already present and four picked, only the first pick is added.
    val library = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(HandoverLogic.MAX_DAMAGE_PHOTOS)) { uris ->
        photos.addAll(uris.take(HandoverLogic.MAX_DAMAGE_PHOTOS - photos.size))
    }

    NccSectionTitle(t("Danni già presenti"))
    // Removing a draft builds a new list without index i and hands it to onChange. The `damages`
    // list itself is never mutated here.
    damages.forEachIndexed { i, d ->
        NccCard(modifier = Modifier.testTag("damage-row-$i")) {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Row(verticalAlignment = Alignment.Top) {
                    Txt("• ${d.note}", size = 15, modifier = Modifier.weight(1f))
                    IconButton(
                        onClick = { onChange(damages.filterIndexed { j, _ -> j != i }) },
                        modifier = Modifier.testTag("damage-remove-$i"),
                    ) { Icon(Icons.Filled.Close, contentDescription = t("Elimina danno"), tint = BkColor.muted) }
                }
                DamageThumbs(local = d.photos, tag = "damage-$i-thumb")
            }
        }
    }
    FieldBox(
        label = t("Nuovo danno"),
        value = note.value,
        onChange = { note.value = it },
        placeholder = t("Es. graffio sul parafango destro"),
        tag = "handover-damage",
    )
    // The index passed back by DamageThumbs is a position in this same `photos` list, so removeAt
    // drops the tapped photo.
    if (photos.isNotEmpty()) DamageThumbs(local = photos, tag = "damage-draft-thumb", onRemove = { photos.removeAt(it) })
    Txt(
        tf("Foto del danno: %d su %d", photos.size, HandoverLogic.MAX_DAMAGE_PHOTOS),
        size = 13,
        weight = FontWeight.SemiBold,
        color = BkColor.muted,
        modifier = Modifier.testTag("damage-photo-count"),
    )
    // The capture buttons disappear once four photos are held. Only one source is offered: the
    // camera when the device has one, otherwise the library.
    if (remaining > 0) {
        if (hasCamera(context)) {
            NccButton(
                text = t("Scatta foto del danno"),
                style = NccButtonStyle.Outline,
                onClick = {
                    val uri = cameraUri(context)
                    capture.value = uri
                    camera.launch(uri)
                },
                modifier = Modifier.fillMaxWidth().testTag("damage-camera"),
                icon = Icons.Filled.PhotoCamera,
            )
        } else {
            NccButton(
                text = t("Dal rullino"),
                style = NccButtonStyle.Outline,
                onClick = { library.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)) },
                modifier = Modifier.fillMaxWidth().testTag("damage-library"),
                icon = Icons.Filled.PhotoLibrary,
            )
        }
    }
    // The hint stays visible until the draft has at least one photo.
    if (photos.isEmpty()) {
        NccNotice(
            tone = NccNoticeTone.Amber,
            text = t("Aggiungi almeno una foto del danno"),
            icon = Icons.Filled.PhotoCamera,
            modifier = Modifier.testTag("damage-photo-hint"),
        )
    }
    // The enabled state is computed from the raw note, but the click re-checks with the trimmed
    // text, and only the trimmed text is stored.
    val canAdd = HandoverLogic.canAddDamage(note.value, photos.size)
    NccButton(
        text = t("Aggiungi"),
        style = NccButtonStyle.Outline,
        onClick = {
            val description = note.value.trim()
            if (HandoverLogic.canAddDamage(description, photos.size)) {
                // toList() copies the snapshot list, so the stored draft keeps its photos after
                // the clear two lines below.
                onChange(damages + DamageDraft(note = description, photos = photos.toList()))
                note.value = ""
                photos.clear()
            }
        },
        enabled = canAdd,
        modifier = Modifier.fillMaxWidth().testTag("handover-damage-add"),
    )
}

/** Queues and uploads damage photos, offering a retry while some are still pending. */
@Composable
fun DamageUploads(
    handoverId: String,
    closed: Boolean,
    damages: List<Damage>,
    pending: SnapshotStateMap<String, List<Uri>>,
    uploaded: SnapshotStateMap<String, List<Uri>>,
    onError: (String?) -> Unit,
) {
    val api = RentalAppGraph.api
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val uploading = remember { mutableStateOf(false) }
    // Remembers which damage's add-photo button was tapped, because the launcher callbacks do not
    // carry a damage id.
    val target = remember { mutableStateOf<String?>(null) }
    val capture = remember { mutableStateOf<Uri?>(null) }

    // Queues are drained by damageUploadPending, with this screen's maps and flag.
    suspend fun upload() = damageUploadPending(closed, pending, onError, uploaded, uploading, context, api, handoverId)

    // Appends to the queue of the damage stored in `target`. take(MAX_DAMAGE_PHOTOS) caps each
    // batch, not the total queued for that id.
    fun queue(uris: List<Uri>) {
        val id = target.value
        if (id == null || uris.isEmpty()) return
        pending[id] = (pending[id] ?: emptyList()) + uris.take(HandoverLogic.MAX_DAMAGE_PHOTOS)
        // If a run is already active, this launch returns at once. The active run picks up the new
        // photos only if their id is still ahead of it in its sorted list; otherwise they wait for
        // the retry button.
        scope.launch { upload() }
    }

    // Follows the same capture-Uri pattern as DamageEditor, but a successful shot is queued for
    // upload instead of added to a draft.
    val camera =
        rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
            capture.value?.let { if (ok) queue(listOf(it)) }
            capture.value = null
        }
    val library = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(HandoverLogic.MAX_DAMAGE_PHOTOS)) { queue(it) }
    // Runs on entry and whenever handoverId changes, resuming any queue the caller's maps still
    // hold.
    LaunchedEffect(handoverId) { upload() }

    NccSectionTitle(t("Danni già presenti"))
    damages.forEachIndexed { i, d ->
        val id = d.id.orEmpty()
        val itemUploaded = uploaded[id].orEmpty()
        val itemPending = pending[id].orEmpty()
        NccCard(modifier = Modifier.testTag("damage-row-$i")) {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Txt("• ${d.note}", size = 15)
                // Uploaded Uris come before pending ones, and dimming starts at the count of
                // uploaded photos. For example, with one uploaded and two pending, local indexes 1
                // and 2 are faded.
                if (d.photos.isNotEmpty() || itemUploaded.isNotEmpty() || itemPending.isNotEmpty()) {
                    DamageThumbs(
                        urls = d.photos,
                        local = itemUploaded + itemPending,
                        dimmedFrom = itemUploaded.size,
                        tag = "damage-$i-thumb",
                    )
                }
                // Offered only while the handover is open, for a saved damage with no photo
                // anywhere. Once a photo is queued the button disappears, so a damage gets one
                // batch from here.
                if (!closed && d.id != null && d.photos.isEmpty() && itemUploaded.isEmpty() && itemPending.isEmpty()) {
                    Txt(t("Aggiungi almeno una foto del danno"), size = 14, weight = FontWeight.SemiBold, color = BkColor.danger)
                    val hasCamera = hasCamera(context)
                    NccButton(
                        text = t(if (hasCamera) "Scatta foto del danno" else "Dal rullino"),
                        style = NccButtonStyle.Outline,
                        onClick = {
                            target.value = id
                            if (hasCamera) {
                                val uri = cameraUri(context)
                                capture.value = uri
                                camera.launch(uri)
                            } else {
                                library.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                            }
                        },
                        modifier = Modifier.fillMaxWidth().testTag("damage-add-photo-$i"),
                        icon = if (hasCamera) Icons.Filled.PhotoCamera else Icons.Filled.PhotoLibrary,
                        enabled = !uploading.value,
                    )
                }
            }
        }
    }
    // Shown while the handover is open and any queue still holds photos, for example after a
    // failed upload.
    if (!closed && pending.values.any { it.isNotEmpty() }) {
        NccButton(
            text = t("Riprova a caricare le foto dei danni"),
            style = NccButtonStyle.Outline,
            onClick = { scope.launch { upload() } },
            modifier = Modifier.fillMaxWidth().testTag("damage-retry"),
            loading = uploading.value,
            enabled = !uploading.value,
            icon = Icons.Filled.Refresh,
        )
    }
}

// Drains `pending` one damage id at a time in sorted order, sending one photo per pass. The
// head of a queue is removed only after its upload succeeds, so a failure leaves it in place
// for a later retry.
internal suspend fun damageUploadPending(
    closed: Boolean,
    pending: SnapshotStateMap<String, List<Uri>>,
    onError: (String?) -> Unit,
    uploaded: SnapshotStateMap<String, List<Uri>>,
    uploading: MutableState<Boolean>,
    context: Context,
    api: ApiClient,
    handoverId: String,
) {
    // The flag prevents overlapping runs when LaunchedEffect, queue and the retry button all
    // trigger an upload.
    if (uploading.value || closed) return
    uploading.value = true
    try {
        // sorted() returns a new list, so removing keys from the map during the loop does not
        // disturb the iteration.
        for (id in pending.keys.sorted()) {
            while (true) {
                // The head is reread on every pass, so photos appended to this id while a
                // request is suspended are still sent. The inner loop ends when the list is
                // empty or the key is gone.
                val first = pending[id]?.firstOrNull() ?: break
                // Encoding runs on the IO dispatcher to keep file work off the main thread.
                val base64 = withContext(Dispatchers.IO) { base64Jpeg(context, first) }
                if (base64 == null) {
                    // An unreadable photo is dropped from the queue.
                    pending[id] = pending[id].orEmpty().drop(1)
                    continue
                }
                // The call's outcome comes back as a result object, so a failure is checked
                // with isFailure instead of being caught as an exception.
                val result = attempt { api.uploadDamagePhoto(handoverId, id, base64) }
                if (result.isFailure) {
                    // On the first failure the error is reported and the whole run stops.
                    // Every photo still queued stays in `pending`, which keeps the retry
                    // button visible.
                    onError(result.exceptionOrNull()?.userMessage())
                    return
                }
                // Moves the sent photo from the pending queue to the uploaded list, then
                // clears any earlier error.
                pending[id] = pending[id].orEmpty().drop(1)
                uploaded[id] = uploaded[id].orEmpty() + first
                onError(null)
            }
            // Drops the key once its queue is drained, so empty lists do not linger in the
            // map.
            pending.remove(id)
        }
    } finally {
        // Resets the flag on success, on failure and on cancellation, such as when the scope
        // is cancelled as this composable leaves composition.
        uploading.value = false
    }
}

/** True when no photo is still pending and every saved damage has at least one photo. */
fun <T> damagesReady(
    damages: List<Damage>,
    pending: Map<String, List<T>>,
    uploaded: Map<String, List<T>>,
): Boolean {
    // Any queued photo makes the damages not ready, even if every damage already has a photo.
    if (pending.values.any { it.isNotEmpty() }) return false
    for (damage in damages) {
        val id = damage.id
        // A damage without an id is skipped. A saved damage needs either server photos or at least
        // one uploaded local photo.
        if (id != null && damage.photos.isEmpty() && uploaded[id].orEmpty().isEmpty()) return false
    }
    // An empty damage list with nothing pending counts as ready.
    return true
}
