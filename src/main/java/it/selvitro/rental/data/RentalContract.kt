/*
 * Models a rental contract's state for decoding with kotlinx.serialization, with nested classes
 * for documents, handover reports with damages, the driver's licence, licence checks and
 * requirements. Nearly every field is nullable or defaults to an empty list, so absent keys decode
 * without error. Two derived properties turn the raw fields into yes-or-no answers.
 */
package it.selvitro.rental.data

import kotlinx.serialization.Serializable

@Serializable
data class RentalContract(
    val available: Boolean? = null,
    val paid: Boolean? = null,
    val requirements: Requirements? = null,
    val requiredDocuments: List<String> = emptyList(),
    val documentsStatus: String? = null,
    val rejectReason: String? = null,
    val checks: List<LicenceCheck> = emptyList(),
    val contractStatus: String? = null,
    val contractVersion: String? = null,
    val sentAt: String? = null,
    val signedAt: String? = null,
    val signerName: String? = null,
    val signatureChannel: String? = null,
    val pdfAvailable: Boolean? = null,
    val pdfSha256: String? = null,
    val contract: ComposedContract? = null,
    val documents: List<ContractDocument> = emptyList(),
    val licence: Licence? = null,
    val sendCount: Int? = null,
    val canSend: Boolean? = null,
    val canReview: Boolean? = null,
    val canSignOnsite: Boolean? = null,
    val contractHash: String? = null,
    val handovers: List<HandoverReport> = emptyList()
) {
    /**
     * A null available counts as true: null with a contract present gives true, while false or a
     * null contract gives false.
     */
    val isAvailable: Boolean get() = available != false && contract != null
    /**
     * Only the exact lowercase string "signed" matches; a null or any other status gives false.
     */
    val isSigned: Boolean get() = contractStatus == "signed"

    @Serializable
    data class ContractDocument(
        val kind: String,
        val createdAt: String? = null,
        val url: String? = null
    )

    @Serializable
    data class HandoverReport(
        val kind: String,
        val at: String? = null,
        val km: Int? = null,
        val fuelLevel: Int? = null,
        val damages: List<Damage> = emptyList()
    ) {
        @Serializable
        data class Damage(
            val note: String = "",
            val photos: List<String> = emptyList()
        )
    }

    /**
     * Every field here is required, so a licence object missing any key fails to decode.
     */
    @Serializable
    data class Licence(
        val holderName: String,
        val number: String,
        val categories: List<String>,
        val expiry: String,
        val birthDate: String
    )

    @Serializable
    data class LicenceCheck(
        val code: String,
        val severity: String
    )

    @Serializable
    data class Requirements(
        val category: String? = null,
        val minAge: Int? = null
    )
}
