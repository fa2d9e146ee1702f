/*
 * Decides whether to show the linked-device modal; callers check shouldShow, then call markSeen so
 * later checks return false.
 */
package it.selvitro.rental.ui

import android.content.Context
import android.content.SharedPreferences

import it.selvitro.rental.DebugScreen
import it.selvitro.rental.data.Account

/** Gates the post-login "device linked" confirmation. A debug screen override
 *  wins when set; otherwise a per-account SharedPreferences flag makes the
 *  modal show only once. */
object LinkedWelcome {
  private fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("rental.prefs", Context.MODE_PRIVATE)
  /**
   * Accounts whose email is null all share one key, so one markSeen covers them all.
   */
  private fun key(a: Account) = "rental.linkedSeen.${a.email ?: ""}"

  fun shouldShow(c: Context, a: Account): Boolean = when (val override = DebugScreen.value) {
    // Accounts with no models never see the modal.
    null -> a.models.isNotEmpty() && !prefs(c).getBoolean(key(a), false)
    else -> override == "linked"
  }

  fun markSeen(c: Context, a: Account) { prefs(c).edit().putBoolean(key(a), true).apply() }
}
