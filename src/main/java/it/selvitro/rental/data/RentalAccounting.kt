/*
 * The accounting of external rentals for a year: monthly totals, and for one month its rows and
 * what is owed to or by each supplier and colleague.
 */
package it.selvitro.rental.data

import kotlinx.serialization.Serializable

@Serializable
data class RentalAccounting(
    val year: Int,
    val filter: String = "all",
    val ready: Boolean = true,
    val counterparts: List<Counterpart> = emptyList(),
    val months: List<AccountingMonthSummary> = emptyList(),
    val month: AccountingMonthSummary? = null,
)

/** Totals of a month; services, bySupplier and byExternalOperator come with the month detail. */
@Serializable
data class AccountingMonthSummary(
    val month: String,
    val label: String? = null,
    val count: Int = 0,
    val extCount: Int = 0,
    val price: Double = 0.0,
    val collected: Double = 0.0,
    val avere: Double = 0.0,
    val dare: Double = 0.0,
    val externalOperatorCost: Double = 0.0,
    val margin: Double = 0.0,
    val services: List<AccountingRow> = emptyList(),
    val bySupplier: List<AccountingParty> = emptyList(),
    val byExternalOperator: List<AccountingParty> = emptyList(),
)

/** One rental in the accounting. */
@Serializable
data class AccountingRow(
    val id: String,
    val source: String? = null,
    val date: String? = null,
    val time: String? = null,
    val title: String = "",
    val counterpart: String? = null,
    val quantity: Int = 1,
    val price: Double = 0.0,
    val collected: Double = 0.0,
    val avere: Double = 0.0,
    val dare: Double = 0.0,
    val externalOperatorCost: Double = 0.0,
    val margin: Double = 0.0,
    val collectedFlag: Boolean = false,
    val supplierSettled: Boolean = false,
    val externalOperatorSettled: Boolean = false,
    val link: String = "",
)

/** A supplier's or colleague's share of a month: openAmount for suppliers, due/openDue for colleagues. */
@Serializable
data class AccountingParty(
    val id: String,
    val name: String? = null,
    val count: Int = 0,
    val avere: Double = 0.0,
    val dare: Double = 0.0,
    val open: Int = 0,
    val openAmount: Double = 0.0,
    val due: Double = 0.0,
    val openDue: Double = 0.0,
)
