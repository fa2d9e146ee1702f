/*
 * Holds one empty composable lambda that draws nothing when invoked.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.Composable

internal object ComposableSingletonsLoginOnboarding {

    val emptyHeader: @Composable () -> Unit = {}
}
