/*
 * Provides fixed content for the fleet screen: the root header, a badge for removing a photo, and
 * red delete icons for seasons and locations. Each lambda is stored once in the object and reused
 * across compositions.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import it.selvitro.core.design.BkColor
import it.selvitro.rental.data.t

internal object ComposableSingletonsFleet {

    val header: @Composable () -> Unit = {
        RootHeader(t("Flotta"))
    }

    /**
     * A white icon sits on a circle of Ink at 60 percent alpha, so it stays visible over a photo
     * of any brightness.
     */
    val removePhotoIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Cancel,
            contentDescription = t("Togli la foto"),
            tint = Color.White,
            modifier = Modifier.background(BkColor.Ink.copy(0.6f), CircleShape)
        )
    }

    val removeSeasonIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Delete, t("Togli la stagione"), tint = BkColor.Danger)
    }

    val removeLocationIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Delete, t("Togli la località"), tint = BkColor.Danger)
    }
}
