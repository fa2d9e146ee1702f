/*
 * Posts a settlement for a service and party to the accounting endpoint, and declares serializable
 * JSON body shapes.
 */
package it.selvitro.rental.data

import it.selvitro.core.model.bkJson
import kotlinx.serialization.Serializable

class ApiClient {
    /**
     * Encodes serviceId and party as a SettleB element through bkJson, then sends it via raw as a
     * POST with no query parameters; raw's result is discarded.
     */
    suspend fun settle(serviceId: String, party: String) {
        raw("ext/accounting/settle", "POST", query = emptyMap(),
            body = bkJson.encodeToJsonElement(SettleB.serializer(), SettleB(serviceId, party)))
    }

    @Serializable
    private data class ActionB(val action: String)

    @Serializable
    private data class AmountB(val amount: Double?)

    @Serializable
    private data class BlocksR(val blocks: List<UnitBlock>)

    @Serializable
    private data class ChatsR(val threads: List<ChatThread>)
}
