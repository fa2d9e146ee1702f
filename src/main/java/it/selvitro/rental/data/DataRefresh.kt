/*
 * Keeps one shared counter that screens collect; bump raises it by one.
 */
package it.selvitro.rental.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * App-wide signal that server data may have changed. Screens that load data
 * observe [token] and reload when it bumps.
 */
object DataRefresh {
    private val _token = MutableStateFlow(0)
    val token: StateFlow<Int> = _token.asStateFlow()

    /**
     * Each bump yields a distinct value, so StateFlow's equality check never drops it.
     */
    fun bump() { _token.value = _token.value + 1 }
}
