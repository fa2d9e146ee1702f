/*
 * Holds private serializable shapes for a rental-request list reply, an outgoing message body and
 * its send reply.
 */
package it.selvitro.rental.data

import kotlinx.serialization.Serializable

class ApiClient {

    @Serializable
    private data class RequestsR(val requests: List<RentalRequest>)

    @Serializable
    private data class SendB(
        val threadId: String?,
        val kind: String?,
        val body: String
    )

    /**
     * The null default lets a reply without threadId still decode.
     */
    @Serializable
    private data class SendR(
        val ok: Boolean,
        val threadId: String? = null
    )

}
