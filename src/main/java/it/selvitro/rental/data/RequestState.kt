/*
 * Five request states; RequestFilter has no entries for Escalated or Closed.
 */
package it.selvitro.rental.data

enum class RequestState { Open, AwaitingDeposit, Confirmed, Escalated, Closed }
