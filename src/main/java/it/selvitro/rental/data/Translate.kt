package it.selvitro.rental.data

import java.util.Locale

/** Lookup that falls back to the key itself when missing. */
fun t(key: String): String = L10n.table[key] ?: key

/** Localized format; `%@` placeholders are treated as `%s`. */
fun tf(key: String, vararg args: Any?): String =
    String.format(Locale.getDefault(), t(key).replace("%@", "%s"), *args)
