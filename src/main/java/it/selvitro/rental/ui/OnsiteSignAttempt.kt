/*
 * Makes one on-site signing call, passing the signature PNG string, the composed contract version,
 * the current contract hash and the guest name.
 */
package it.selvitro.rental.ui

import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.ComposedContract
import it.selvitro.rental.data.RentalContract
import it.selvitro.rental.data.RentalRequest

internal suspend fun onsiteSignAttempt(api: ApiClient, request: RentalRequest, png: String, composed: ComposedContract, contract: RentalContract): RentalContract = api.signOnsite(request.id, png, composed.version, contract.contractHash, request.guestName)
