/*
 * Supplies two reusable icon lambdas for the damages screen: a white close icon and a red remove
 * icon. Each has an Italian content description that screen readers announce.
 */
package it.selvitro.rental.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.RemoveCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import it.selvitro.core.design.BkColor
import it.selvitro.rental.data.t

internal object ComposableSingletonsDamages {

    val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, t("Chiudi"), tint = Color.White)
    }

    val removeIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.RemoveCircleOutline, t("Togli"), tint = BkColor.Danger)
    }
}
