/*
 * Derives the return-leg price, one-line delivery labels for bookings, and which places still lack
 * a delivery zone.
 */
package it.selvitro.rental.data

import kotlin.math.roundToLong

object DeliveryLogic {
    /** Net price doubled for the return leg, rounded to cents. */
    fun returnNet(net: Double): Double = (net * 2 * 100).roundToLong() / 100.0

    /** "Ritiro in sede" / "Consegna" / "Consegna e ritiro". */
    fun modeTitle(mode: String?): String = when (mode) {
        "delivery_return" -> t("Consegna e ritiro")
        "delivery" -> t("Consegna")
        else -> t("Ritiro in sede")
    }

    /** One-line delivery summary for a booking. */
    fun line(d: DeliveryRef?): String {
        // No zone and no address means pickup at the office.
        if (d == null || (d.zoneId == null && d.address == null)) {
            return t("Ritiro in sede")
        }
        return if (d.mode == null && d.place == null) {
            // With neither mode nor place, only the address is shown, in the "Consegna: %@" form.
            d.address?.let { tf("Consegna: %@", it) } ?: t("Consegna")
        } else {
            // A missing mode still reads as a delivery.
            listOfNotNull(modeTitle(d.mode ?: "delivery"), d.place, d.address)
                .filter { it.isNotBlank() }.joinToString(" · ")
        }
    }

    /** Places that have no zones yet. */
    fun available(places: List<DeliveryPlace>, zones: List<DeliveryZone>): List<DeliveryPlace> {
        // Zones lacking a place slug never exclude a place.
        val withZones = zones.mapNotNull { it.placeSlug }.toSet()
        return places.filter { it.slug !in withZones }
    }
}
