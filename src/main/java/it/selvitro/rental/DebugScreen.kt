package it.selvitro.rental

/**
 * A screen or state to open straight away, for trying a screen or taking its picture: the tab id
 * before the first "-" picks the start tab, and screens read the rest (e.g. "calendar-model",
 * "profile-terms"). Null in normal use.
 */
object DebugScreen {
    @Volatile
    var value: String? = null
}
