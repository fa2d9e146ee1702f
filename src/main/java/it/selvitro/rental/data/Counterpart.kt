/*
 * Suppliers (hotels, agencies) that bring external rentals and colleagues who lend vehicles:
 * the records, the body that creates or edits one, and the list reply.
 */
package it.selvitro.rental.data

import kotlinx.serialization.Serializable

@Serializable
data class Counterpart(
    val id: String,
    val name: String = "",
    val kind: String = "supplier",
    val archived: Boolean = false,
    val contact: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val iban: String? = null,
    val paymentTermsDays: Int? = null,
    val notes: String? = null,
) {
    val isSupplier: Boolean get() = kind == "supplier"
}

@Serializable
data class CounterpartBody(
    val kind: String? = null,
    val name: String,
    val contact: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val iban: String? = null,
    val paymentTermsDays: Int? = null,
    val notes: String? = null,
)

@Serializable
data class CounterpartsResponse(
    val counterparts: List<Counterpart> = emptyList(),
    val ready: Boolean = true,
)
