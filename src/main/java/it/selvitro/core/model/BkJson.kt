/*
 * The JSON configuration shared by the app's client and its decoders.
 */
package it.selvitro.core.model

import kotlinx.serialization.json.Json

/** Ignores keys the classes don't hold: the server sends more than the app reads. */
val bkJson: Json = Json {
    ignoreUnknownKeys = true
}
