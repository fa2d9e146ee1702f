/*
 * Loads the contract terms from the API, with no request-specific input.
 */
package it.selvitro.rental.ui

import it.selvitro.rental.data.ApiClient

suspend fun fetchContractTerms(api: ApiClient) = api.contractTerms()
