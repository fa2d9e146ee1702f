/*
 * Vehicle kinds keyed by a raw string: of() turns stored strings into a kind, title gives a label
 * through t, and the flags group the kinds.
 */
package it.selvitro.rental.data

enum class VehicleKind(val raw: String) {
    Car("car"), Scooter("scooter"), Bike("bike"), Ebike("ebike");

    // A `van` kind maps to Car; unknown or missing values fall back to Scooter.
    companion object {
        /**
         * The "van" check must come first because no entry's raw is "van", so the lookup alone
         * would give Scooter.
         */
        fun of(raw: String?): VehicleKind = if (raw == "van") Car else entries.find { it.raw == raw } ?: Scooter
    }

    val title: String
        get() = t(
            when (this) {
                Car -> "Auto"
                Scooter -> "Scooter"
                Bike -> "Bici"
                Ebike -> "E-bike"
            },
        )

    /**
     * True for both bicycle kinds and false for Car and Scooter.
     */
    val isBike: Boolean get() = this == Bike || this == Ebike

    /**
     * Only Car needs a plate.
     */
    val plateRequired: Boolean get() = (this == Car)
}
