/*
 * The gare board: the open gare the operator can answer and the offers already sent.
 */
package it.selvitro.rental.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GareBoard(
    val open: List<GaraCard> = emptyList(),
    val mine: List<MyGaraOffer> = emptyList(),
    /** The server's clock when it answered, for GareLogic.skewMillis. */
    val serverNow: String? = null,
)

/** One of the operator's vehicles that fits a gara; listNet is its list price, when it has one. */
@Serializable
data class GaraCandidate(
    val inventoryId: String,
    val name: String,
    val listNet: Double? = null,
    val photoUrl: String? = null,
)

/** Where an offer stands after it was sent. */
@Serializable
enum class GaraOfferStatus {
    @SerialName("pending") Pending,
    @SerialName("sent_to_guest") SentToGuest,
    @SerialName("won") Won,
    @SerialName("lost") Lost,
    @SerialName("withdrawn") Withdrawn,
}

/** The outcome of an offer: sent, or refused with what the operator can do about it. */
sealed class GaraOfferResult {
    data object Sent : GaraOfferResult()
    data class LowPrice(val minNet: Double?) : GaraOfferResult()
    data class AboveCap(val text: String, val maxNet: Double?) : GaraOfferResult()
    data class Refused(val text: String) : GaraOfferResult()
}

/** What is wrong with an offer before it is sent. */
enum class GareInputError {
    NoVehicle, NoList, BadNet;

    val text: String get() = when (this) {
        NoVehicle -> t("Scegli il mezzo da proporre.")
        NoList -> t("Questo mezzo non ha un listino: scrivi tu il netto.")
        BadNet -> t("Scrivi un netto valido.")
    }
}
