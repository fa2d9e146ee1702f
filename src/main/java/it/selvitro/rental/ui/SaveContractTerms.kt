/*
 * Saves the given contract terms through the API and returns its result.
 */
package it.selvitro.rental.ui

import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.ContractTerms

suspend fun saveContractTerms(api: ApiClient, terms: ContractTerms) = api.saveContractTerms(terms)
