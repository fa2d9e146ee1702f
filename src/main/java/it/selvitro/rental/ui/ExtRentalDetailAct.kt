package it.selvitro.rental.ui

/** Esegue il blocco sospeso dell'azione. */
suspend fun extRentalDetailAct(block: suspend () -> Unit): Unit = block()
