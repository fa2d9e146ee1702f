/*
 * Where the app's servers are: the build's overrides when set, else the stubs server on this
 * machine (stubs/), which serves the rental API at its root and the sign-in service under
 * AUTH_PATH. appLocale gives the language sent to the rental API.
 */
package it.selvitro.rental.data

import it.selvitro.rental.BuildConfig
import java.util.Locale

/** Base URLs of the rental API and of the sign-in service. */
object RentalConfig {
    /** Port of the stubs server on this machine. */
    const val STUB_PORT = 8787

    /** Path under which the stubs server serves the sign-in service. */
    const val AUTH_PATH = "/auth/v1"

    private const val STUB_BASE = "http://127.0.0.1:$STUB_PORT"

    val apiBase: String = BuildConfig.API_BASE_OVERRIDE.ifEmpty { STUB_BASE }
    val gotrueBase: String = BuildConfig.GOTRUE_BASE_OVERRIDE.ifEmpty { STUB_BASE + AUTH_PATH }
}

private val LANGUAGES = setOf("it", "en", "de", "fr", "es")

/** The device language as a 2-letter code, or "it" when the backend does not speak it. */
fun appLocale(): String = Locale.getDefault().language.takeIf { it in LANGUAGES } ?: "it"
