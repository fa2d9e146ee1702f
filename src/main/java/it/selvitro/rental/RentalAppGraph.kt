/*
 * The app's wiring: one sign-in store and one API client for the whole process, built on first use
 * by the activity or the push service.
 */
package it.selvitro.rental

import android.content.Context
import it.selvitro.core.auth.GoTrueAuthStore
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.RentalConfig

object RentalAppGraph {
    lateinit var auth: GoTrueAuthStore
        private set
    lateinit var api: ApiClient
        private set

    /** Safe to call again: only the first call builds the graph. */
    @Synchronized
    fun init(context: Context) {
        if (::auth.isInitialized) return
        auth = GoTrueAuthStore(context.applicationContext, RentalConfig.gotrueBase)
        api = ApiClient(auth)
    }
}
