/*
 * The app's palette: navy ink, azure accents, muted grey text, green for ok, amber for warnings
 * and red for danger, on a light grey screen with white cards. Screens call some colours by a
 * capitalised and a lower-case name; both names give the same colour.
 */
package it.selvitro.core.design

import androidx.compose.ui.graphics.Color

/** Named colours of the app. */
object BkColor {
    val ink = Color(0xFF14233B)
    val ink2 = Color(0xFF33425C)
    val ink3 = Color(0xFF55637A)
    val text = ink
    val muted = Color(0xFF5E6A7C)
    val faint = Color(0xFF7C8696)

    val azure = Color(0xFF1769E0)
    val azure2 = Color(0xFF0B4FB3)
    val accent = azure

    val screen = Color(0xFFF3F5F9)
    val bg = screen
    val card = Color(0xFFFFFFFF)
    val card2 = Color(0xFFF6F8FB)
    val surfaceAlt = card2
    val line = Color(0xFFE0E5EC)
    val line2 = Color(0xFFECEFF4)
    val border = Color(0xFFC9D1DC)

    val ok = Color(0xFF1C7A4A)
    val okBg = Color(0xFFE5F3EB)
    val amber = Color(0xFFA35C00)
    val amberBg = Color(0xFFFFF3DC)
    val amberInk = Color(0xFF6E3F00)
    val danger = Color(0xFFC62828)

    // The capitalised names share their getters' JVM names with the lower-case ones, so they get
    // their own.
    @get:JvmName("getInkCap") val Ink = ink
    @get:JvmName("getMutedCap") val Muted = muted
    @get:JvmName("getFaintCap") val Faint = faint
    @get:JvmName("getAzureCap") val Azure = azure
    @get:JvmName("getAzure2Cap") val Azure2 = azure2
    @get:JvmName("getScreenCap") val Screen = screen
    @get:JvmName("getCardCap") val Card = card
    @get:JvmName("getLineCap") val Line = line
    @get:JvmName("getDangerCap") val Danger = danger
}
