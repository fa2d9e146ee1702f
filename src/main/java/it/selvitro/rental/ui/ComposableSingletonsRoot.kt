/*
 * Holds two empty composable lambdas that draw nothing when invoked.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.Composable

internal object ComposableSingletonsRoot {

    val `lambda-1`: @Composable () -> Unit = {}

    val `lambda-2`: @Composable () -> Unit = {}
}
