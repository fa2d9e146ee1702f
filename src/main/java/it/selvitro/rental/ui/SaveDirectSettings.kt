/*
 * Sends the given settings body through ApiClient.saveSettings and returns the DirectSettings it
 * yields.
 */
package it.selvitro.rental.ui

import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.DirectSettings
import it.selvitro.rental.data.DirectSettingsBody

internal suspend fun saveDirectSettings(api: ApiClient, body: DirectSettingsBody): DirectSettings =
    api.saveSettings(body)
