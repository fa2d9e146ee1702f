package it.selvitro.rental.ui

import android.content.Context
import android.net.Uri

/** Reads one picked photo as a base64 JPEG. */
fun readPhotoBase64(context: Context, uri: Uri): String? = base64Jpeg(context, uri)
