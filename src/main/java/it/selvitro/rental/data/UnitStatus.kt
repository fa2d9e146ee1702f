/*
 * Unit status values, serialized as the lowercase names set by SerialName, each with an Italian
 * label passed through t.
 */
package it.selvitro.rental.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class UnitStatus {
    @SerialName("available") Available,
    @SerialName("rented") Rented,
    @SerialName("maintenance") Maintenance,
    @SerialName("retired") Retired,
    @SerialName("blocked") Blocked;

    /**
     * This matches each SerialName only because every name is one word: Maintenance gives
     * "maintenance".
     */
    val raw: String get() = name.lowercase()

    /**
     * A new value added to the enum must also get a branch here, or the when stops compiling.
     */
    val title: String
        get() = t(
            when (this) {
                Available -> "Disponibile"
                Rented -> "Noleggiato"
                Maintenance -> "In manutenzione"
                Retired -> "Ritirato"
                Blocked -> "Bloccato"
            },
        )
}
