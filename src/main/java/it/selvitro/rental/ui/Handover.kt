/*
 * The check-in or check-out of a booking. First the plate, the km, the fuel and the damages with
 * their photos: saving opens the handover. Then the damage photos upload, the vehicle photos are
 * added (at least HandoverLogic.MIN_PHOTOS), and the handover is closed. A handover opened before
 * and not yet closed starts at its second part.
 */
package it.selvitro.rental.ui

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.v2.NccButton
import it.selvitro.core.design.v2.NccButtonStyle
import it.selvitro.core.design.v2.NccCard
import it.selvitro.core.design.v2.NccPage
import it.selvitro.core.design.v2.NccSectionTitle
import it.selvitro.rental.RentalAppGraph
import it.selvitro.rental.data.Damage
import it.selvitro.rental.data.Handover
import it.selvitro.rental.data.HandoverLogic
import it.selvitro.rental.data.RentalModel
import it.selvitro.rental.data.RentalRequest
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.t
import it.selvitro.rental.data.tf
import it.selvitro.rental.data.userMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds every piece of state in remember and picks the part to show from handover.value: null
 * shows the opening form, and a handover shows the uploads and the close button. An existing
 * handover therefore starts the screen at its second part.
 */
@Composable
internal fun HandoverScreen(
    request: RentalRequest,
    kind: String,
    model: RentalModel?,
    existing: Handover?,
    onClose: () -> Unit,
) {
    val client = RentalAppGraph.api
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only the exact string "check_in" counts as check-in; any other kind gets the check-out
    // labels and no plate picker.
    val checkIn = kind == "check_in"
    // Models without fuel (bikes, e-bikes) say so with the "none" policy.
    val usesFuel = model?.fuelPolicy != "none"
    val drafts = remember { mutableStateOf(emptyList<DamageDraft>()) }
    // A null unitId becomes "", which matches the picker's "Scegli la targa" option, so the picker
    // starts on that prompt.
    val unitId = remember { mutableStateOf(request.unitId.orEmpty()) }
    val km = remember { mutableStateOf("") }
    // Fuel is counted in eighths and starts at 8; FuelRow keeps it within 0..8.
    val fuel = remember { mutableStateOf(8) }
    // The pending and uploaded maps are shared with saveHandoverDamages, DamageUploads and
    // damagesReady; the close button reads them only through damagesReady.
    val pending = remember { mutableStateMapOf<String, List<Uri>>() }
    val uploaded = remember { mutableStateMapOf<String, List<Uri>>() }
    // Starts from the existing handover's damages, or from an empty list when there is none.
    val saved = remember { mutableStateOf(existing?.damages.orEmpty()) }
    val handover = remember { mutableStateOf(existing) }
    // Starts from the number of photos already on the handover; after that, each successful upload
    // overwrites it with the count that upload returns.
    val photoCount = remember { mutableStateOf(existing?.photos?.size ?: 0) }
    val error = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    val photoBusy = remember { mutableStateOf(false) }
    // Keeps the camera's target Uri from the launch until the result arrives, because TakePicture
    // reports only success.
    val capture = remember { mutableStateOf<Uri?>(null) }
    // The system back action closes the screen just as the header arrow does.
    BackHandler(onBack = onClose)

    // Uploads the vehicle photos one at a time; the first failure stops and is shown.
    fun addPhotos(uris: List<Uri>) {
        // Captures the handover at call time. Without a handover, or with an empty list, the call
        // returns and photoBusy stays false.
        val h = handover.value ?: return
        if (uris.isEmpty()) return
        photoBusy.value = true
        scope.launch {
            for (uri in uris) {
                // A Uri for which base64Jpeg returns null is skipped with no error shown.
                val base64 = withContext(Dispatchers.IO) { base64Jpeg(context, uri) } ?: continue
                val result = attempt { uploadHandoverPhotoRequest(client, h, base64) }
                // A null count means the upload failed. The returned count replaces photoCount and
                // is not added to it.
                val count = result.getOrNull()
                if (count == null) {
                    error.value = result.exceptionOrNull()?.userMessage()
                    break
                }
                photoCount.value = count
                error.value = null
            }
            // Runs after the loop whether it finished or stopped at a failure, so the add button
            // is enabled again.
            photoBusy.value = false
        }
    }
    // Adds the photo only when the capture succeeded and a Uri was kept; the Uri is cleared in
    // both cases.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        capture.value?.let { if (ok) addPhotos(listOf(it)) }
        capture.value = null
    }
    // One pick returns at most 8 items; the launch below limits the pick to images.
    val library = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(8)) { addPhotos(it) }

    NccPage(header = { PushHeader(t(if (checkIn) "Check-in" else "Check-out"), request.ref, onClose) }) {
        val h = handover.value
        // The first part: plate, km, fuel and damages, then the button that opens the handover.
        if (h == null) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    val plates = model?.plates.orEmpty()
                    // The plate picker appears only for a check-in whose model has plates;
                    // otherwise unitId keeps its starting value.
                    if (checkIn && plates.isNotEmpty()) {
                        PickerRow(
                            t("Targa"),
                            listOf("" to t("Scegli la targa")) + plates.map { it.id to it.plate },
                            unitId.value, { unitId.value = it }, testTag = "handover-plate",
                        )
                    }
                    // The km value stays the raw typed string.
                    FieldBox(t("Km"), km.value, { km.value = it }, placeholder = t("Es. 12500"), keyboardType = KeyboardType.Number, tag = "handover-km")
                    if (usesFuel) FuelRow(fuel.value) { fuel.value = it }
                }
            }
            item {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    DamageEditor(drafts.value) { drafts.value = it }
                }
            }
            error.value?.let { item { ErrorText(it, "handover-error") } }
            item {
                NccButton(
                    t(if (checkIn) "Apri il check-in" else "Apri il check-out"), NccButtonStyle.Navy,
                    modifier = Modifier.testTag("handover-open"), enabled = !busy.value, loading = busy.value,
                ) {
                    // Setting busy before the launch disables the button and shows loading at
                    // once, so a second tap cannot start another save.
                    busy.value = true
                    error.value = null
                    scope.launch {
                        // Receives the screen's states; the screen moves to its second part only
                        // once handover.value is set.
                        saveHandoverDamages(drafts, client, request, kind, usesFuel, unitId, km, fuel, pending, saved, handover, photoCount, error, busy)
                    }
                }
            }
        } else {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The second argument is true when the handover has a customerAckAt.
                    DamageUploads(h.id, h.customerAckAt != null, saved.value, pending, uploaded) { error.value = it }
                }
            }
            item {
                NccCard(Modifier.testTag("handover-photos")) {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        NccSectionTitle(t("Foto del mezzo"))
                        // The count turns to the ok colour once photoCount reaches
                        // HandoverLogic.MIN_PHOTOS; below that it stays muted.
                        Txt(
                            tf("Foto del mezzo: %d su almeno %d", photoCount.value, HandoverLogic.MIN_PHOTOS), 14, FontWeight.SemiBold,
                            if (photoCount.value >= HandoverLogic.MIN_PHOTOS) BkColor.ok else BkColor.muted,
                            Modifier.testTag("handover-photo-count"),
                        )
                        // On a device with a camera the button takes a photo; on one without, it
                        // opens the photo library.
                        val withCamera = hasCamera(context)
                        NccButton(
                            t(if (withCamera) "Scatta foto del mezzo" else "Dal rullino"), NccButtonStyle.Outline,
                            if (withCamera) Icons.Filled.PhotoCamera else Icons.Filled.PhotoLibrary,
                            Modifier.testTag("handover-add-photo"), enabled = !photoBusy.value, loading = photoBusy.value,
                        ) {
                            if (withCamera) {
                                // The Uri is stored before the launch so the camera callback can
                                // find the file that was written.
                                val uri = cameraUri(context)
                                capture.value = uri
                                camera.launch(uri)
                            } else {
                                library.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                            }
                        }
                    }
                }
            }
            error.value?.let { item { ErrorText(it, "handover-error") } }
            item {
                // Enough photos is not sufficient: damagesReady must also return true for the
                // saved, pending and uploaded damages.
                val ready = photoCount.value >= HandoverLogic.MIN_PHOTOS && damagesReady(saved.value, pending, uploaded)
                NccButton(
                    t(if (checkIn) "Chiudi il check-in" else "Chiudi il check-out"), NccButtonStyle.Navy, Icons.Filled.Check,
                    Modifier.testTag("handover-close"), enabled = ready && !busy.value && !photoBusy.value, loading = busy.value,
                ) {
                    busy.value = true
                    error.value = null
                    // closeAndRefresh receives onClose, busy and error, so leaving the screen and
                    // reporting failures happen there.
                    scope.launch { closeAndRefresh(client, h, onClose, error, busy) }
                }
            }
        }
    }
}

/** The fuel level in eighths, with minus and plus. */
@Composable
private fun FuelRow(level: Int, onChange: (Int) -> Unit) {
    // The buttons clamp the value before reporting it. For example, plus at level 8 reports 8
    // again, and minus at level 0 reports 0.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Txt(t("Carburante"), 15, color = BkColor.muted, modifier = Modifier.weight(1f))
        IconButton(onClick = { onChange((level - 1).coerceAtLeast(0)) }, Modifier.testTag("handover-fuel-minus"), content = ComposableSingletonsHandover.minusIcon)
        Txt(HandoverLogic.fuelLabel(level), 16, FontWeight.SemiBold, modifier = Modifier.testTag("handover-fuel"))
        IconButton(onClick = { onChange((level + 1).coerceAtMost(8)) }, Modifier.testTag("handover-fuel-plus"), content = ComposableSingletonsHandover.plusIcon)
    }
}
