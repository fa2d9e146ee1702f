/*
 * Forwards every argument unchanged to damageUploadPending. pending and uploaded map String keys
 * to photo URIs, and uploading and onError report progress and failures back to the caller.
 */
package it.selvitro.rental.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import it.selvitro.rental.data.ApiClient

private suspend fun damageUploadsRun(closed: Boolean, pending: SnapshotStateMap<String, List<Uri>>, onError: (String?) -> Unit, uploaded: SnapshotStateMap<String, List<Uri>>, uploading: MutableState<Boolean>, context: Context, api: ApiClient, handoverId: String) { damageUploadPending(closed, pending, onError, uploaded, uploading, context, api, handoverId) }
