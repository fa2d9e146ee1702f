/*
 * Closed set of screen destinations, so an exhaustive when over ExtRoute must handle every case.
 */
package it.selvitro.rental.ui

sealed interface ExtRoute {
    data object Rentals : ExtRoute
    data class Detail(val id: String) : ExtRoute
    /**
     * Unlike Detail, the id here may be null.
     */
    data class Edit(val id: String?) : ExtRoute
    data object Counterparts : ExtRoute
    data object Accounting : ExtRoute
    data class AccountingMonth(val month: String) : ExtRoute
}
