/*
 * Request body for an external rental booking, where only pickupAt, returnAt and price are
 * required.
 */
package it.selvitro.rental.data

import kotlinx.serialization.Serializable

/**
 * Decoding accepts input without the defaulted fields, but fails when pickupAt, returnAt or price
 * is absent.
 */
@Serializable
data class ExtRentalBody(
    val modelId: String? = null,
    val externalOperatorId: String? = null,
    val vehicleLabel: String? = null,
    val quantity: Int = 1,
    val pickupAt: String,
    val returnAt: String,
    val deliveryAddress: String? = null,
    val supplierId: String? = null,
    val supplierDueDate: String? = null,
    val externalOperatorCost: Double? = null,
    val guestName: String? = null,
    val guestPhone: String? = null,
    val guestEmail: String? = null,
    val notes: String? = null,
    val price: Double,
    val balanceAmount: Double? = null,
    val confirmOverbooking: Boolean = false,
)
