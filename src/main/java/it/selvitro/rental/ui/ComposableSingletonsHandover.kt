/*
 * Supplies minus and plus icons for the handover screen. No tint is passed, so the Material 3 Icon
 * uses the current local content color.
 */
package it.selvitro.rental.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import it.selvitro.rental.data.t

internal object ComposableSingletonsHandover {

    val minusIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Remove, t("Meno"))
    }

    val plusIcon: @Composable () -> Unit = {
        Icon(Icons.Filled.Add, t("Più"))
    }
}
