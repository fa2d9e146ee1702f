/*
 * Loads the current DirectSettings by delegating straight to ApiClient.settings.
 */
package it.selvitro.rental.ui

import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.DirectSettings

internal suspend fun fetchDirectSettings(api: ApiClient): DirectSettings = api.settings()
