package it.selvitro.rental.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import kotlinx.coroutines.runBlocking

/**
 * Waits until [check], read through the app's ApiClient, holds; the screen gets idle before each
 * look, so its effects on the main looper run in between.
 */
fun ComposeTestRule.waitUntilSaved(timeoutMillis: Long = 15_000, check: suspend () -> Boolean) =
    waitUntil(timeoutMillis) { waitForIdle(); runBlocking { check() } }

/**
 * Waits for a toast showing [text] with the test clock in hand, one frame at a time, so the
 * toast's own timer can't run out between two looks.
 */
fun ComposeTestRule.waitForToast(text: String, timeoutMillis: Long = 15_000) {
    mainClock.autoAdvance = false
    try {
        waitUntil(timeoutMillis) {
            mainClock.advanceTimeByFrame()
            onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
        }
    } finally {
        mainClock.autoAdvance = true
    }
}
