package it.selvitro.rental.data

import kotlinx.serialization.Serializable

object ApiClient {
    /**
     * Request body for a closure running from "from" to "to"; modelId and reason may be null.
     */
    @Serializable private data class CloseB(val modelId: String?, val from: String, val to: String, val reason: String?)
    /**
     * Response wrapper: the closure list arrives under a "closures" key.
     */
    @Serializable private data class ClosuresR(val closures: List<Closure>)
    @Serializable private data class ContractActionB(val action: String, val reason: String? = null)
}
