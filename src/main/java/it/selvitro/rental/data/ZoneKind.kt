/*
 * Zone kinds with raw strings and Italian labels passed through t.
 */
package it.selvitro.rental.data

enum class ZoneKind(val raw: String) {
    Hotel("hotel"), Home("home"), Port("port"), Other("other");

    val title: String
        get() = t(
            when (this) {
                Hotel -> "Hotel"
                Home -> "Casa"
                Port -> "Porto"
                Other -> "Altro"
            },
        )
    /**
     * Matching is exact and case-sensitive, so "Hotel" gives null, with no fallback.
     */
    companion object { fun of(raw: String): ZoneKind? = entries.find { it.raw == raw } }
}
