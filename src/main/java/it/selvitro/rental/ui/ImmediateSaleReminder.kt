/*
 * Keeps the immediate-sale reminder's seen flag in private preferences; seen reads it, markSeen
 * sets it.
 */
package it.selvitro.rental.ui

import android.content.Context
import android.content.SharedPreferences

import it.selvitro.rental.DebugScreen

/** Remembers whether the immediate-sale reminder has been shown. */
object ImmediateSaleReminder {
    /**
     * A missing key reads as false, so the reminder counts as unseen.
     */
    const val KEY = "rental.immediateSaleReminderSeen"

    private fun prefs(c: Context) =
        c.getSharedPreferences("rental.prefs", Context.MODE_PRIVATE)

    fun seen(c: Context): Boolean =
        // The today-direct debug screen always shows the reminder again.
        DebugScreen.value != "today-direct" && prefs(c).getBoolean(KEY, false)

    fun markSeen(c: Context) {
        // apply saves in the background without blocking the caller.
        prefs(c).edit().putBoolean(KEY, true).apply()
    }
}
