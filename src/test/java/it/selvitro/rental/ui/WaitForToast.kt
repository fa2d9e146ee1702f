package it.selvitro.rental.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule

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
