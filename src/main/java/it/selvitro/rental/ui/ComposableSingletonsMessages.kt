/*
 * Provides the messages screen's root header as one reusable lambda.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.Composable
import it.selvitro.rental.data.t

internal object ComposableSingletonsMessages {

    val `lambda-1`: @Composable () -> Unit = {
        RootHeader(t("Messaggi"))
    }
}
