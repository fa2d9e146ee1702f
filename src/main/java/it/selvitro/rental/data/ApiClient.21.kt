/*
 * Holds private serializable classes mapping JSON objects to a voucher, a url, and a unit record.
 */
package it.selvitro.rental.data

import kotlinx.serialization.Serializable

class ApiClient {

    @Serializable private data class VoucherR(val voucher: RentalVoucher)
    @Serializable private data class UrlR(val url: String)
    /**
     * color and year default to null, so JSON input may omit them.
     */
    @Serializable private data class UnitB(val modelId: String, val plate: String, val color: String? = null, val year: Int? = null)

}
