/*
 * Lists six tabs, each with a string id, an on icon and an off icon, and a title passed through t.
 */
package it.selvitro.rental.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Inbox
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.DirectionsCar
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Inbox
import androidx.compose.material.icons.outlined.Person
import androidx.compose.ui.graphics.vector.ImageVector
import it.selvitro.rental.data.t

/**
 * id is a fixed lowercase key kept apart from the entry name, so renaming an entry does not change
 * it.
 */
enum class Tab(val id: String, val on: ImageVector, val off: ImageVector) {
    Today("today", Icons.Filled.Home, Icons.Outlined.Home),
    Requests("requests", Icons.Filled.Inbox, Icons.Outlined.Inbox),
    Calendar("calendar", Icons.Filled.CalendarMonth, Icons.Outlined.CalendarMonth),
    Fleet("fleet", Icons.Filled.DirectionsCar, Icons.Outlined.DirectionsCar),
    Messages("messages", Icons.AutoMirrored.Filled.Chat, Icons.AutoMirrored.Outlined.Chat),
    Profile("profile", Icons.Filled.Person, Icons.Outlined.Person);

    /**
     * Computed on every read, so it reflects whatever t returns at that moment; the when is
     * exhaustive, so a new entry needs its own title branch here.
     */
    val title: String
        get() = when (this) {
            Today -> t("Oggi"); Requests -> t("Richieste"); Calendar -> t("Calendario")
            Fleet -> t("Flotta"); Messages -> t("Messaggi"); Profile -> t("Profilo")
        }
}
