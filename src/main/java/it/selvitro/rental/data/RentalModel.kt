/*
 * Holds one rental offer as a serializable record, deriving typed kind, pause state and a starting
 * net price from its raw fields.
 */
package it.selvitro.rental.data

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent from serialized input; getter-only properties below have no
 * backing field and are not serialized.
 */
@Serializable
data class RentalModel(
    val id: String,
    val name: String,
    val kind: String,
    val status: String? = null,
    val pauseReason: String? = null,
    val description: String = "",
    val locationSlug: String? = null,
    val images: List<String> = emptyList(),
    val vehicles: Int = 0,
    val dailyCapacity: Int? = null,
    val plates: List<Plate> = emptyList(),
    val requirements: Requirements = Requirements(),
    val deposit: DepositInfo = DepositInfo(),
    val fuelPolicy: String? = null,
    val km: KmInfo = KmInfo(),
    val halfDayEnabled: Boolean = false,
    val seasons: List<Season> = emptyList(),
    val missingForOnline: List<String>? = null,
) {
    val vehicleKind: VehicleKind get() = VehicleKind.of(kind)
    /**
     * Only the exact string "paused" matches; null is not paused.
     */
    val isPaused: Boolean get() = status == "paused"
    /**
     * Recomputed from today's date on each read.
     */
    val netFrom: Double? get() = FleetLogic.netFrom(seasons, Dates.today())
}
