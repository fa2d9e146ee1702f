/*
 * Holds fixed composable content for the calendar screen: the root header, previous and next month
 * arrow icons, and a red icon for removing a maintenance entry. Each value is built once, when the
 * object is first used, and then reused, so every composition receives the same lambda instance.
 */
package it.selvitro.rental.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import it.selvitro.core.design.BkColor
import it.selvitro.rental.data.t

internal object ComposableSingletonsCalendar {

    val header: @Composable () -> Unit = {
        RootHeader(t("Calendario"))
    }

    val prevMonthIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, t("Mese precedente"), tint = BkColor.Azure2)
    }

    val nextMonthIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, t("Mese successivo"), tint = BkColor.Azure2)
    }

    val removeMaintenanceIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Cancel, t("Togli la manutenzione"), tint = BkColor.Danger)
    }
}
