/*
 * Provides the messages screen's root header as one reusable lambda.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.Composable
import it.selvitro.rental.data.t

internal object ComposableSingletonsMessages {

    val header: @Composable () -> Unit = {
        RootHeader(t("Messaggi"))
    }
}
