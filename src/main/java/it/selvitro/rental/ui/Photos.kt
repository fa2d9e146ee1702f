/*
 * Photo files for uploads: a picked or captured image as base64 JPEG, and the file the camera
 * writes into, shared through the app's FileProvider (res/xml/file_paths.xml).
 */
package it.selvitro.rental.ui

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import androidx.core.content.FileProvider
import java.io.ByteArrayOutputStream
import java.io.File

/** The image at [uri] as base64 JPEG without line breaks; null when it can't be read as an image. */
fun base64Jpeg(context: Context, uri: Uri): String? {
    val bitmap = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) } ?: return null
    val out = ByteArrayOutputStream()
    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
    return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
}

/** A new file for the camera to write a photo into, as a content Uri it can be given. */
fun cameraUri(context: Context): Uri {
    val dir = File(context.cacheDir, "photos").apply { mkdirs() }
    val file = File.createTempFile("photo-", ".jpg", dir)
    return FileProvider.getUriForFile(context, "${context.packageName}.files", file)
}
