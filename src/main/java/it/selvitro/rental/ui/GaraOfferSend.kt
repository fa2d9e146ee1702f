/*
 * Sends a price proposal for a gara candidate from a sheet whose Compose state the caller owns and
 * passes in as MutableState holders, read and written through small accessor functions. send first
 * has GareLogic.netToSend check the typed input against card.maxNet. That check either shows an
 * error, fills in the allowed maximum through proposeMax, or, for an accepted net, starts a
 * coroutine that posts the offer. The server reply then closes the sheet after a data refresh,
 * asks the user to confirm a low price, or shows an error, and the sending flag is cleared after
 * either outcome.
 */
package it.selvitro.rental.ui

import androidx.compose.runtime.MutableState
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.DataRefresh
import it.selvitro.rental.data.GaraCandidate
import it.selvitro.rental.data.GaraCard
import it.selvitro.rental.data.GaraOfferResult
import it.selvitro.rental.data.GareLogic
import it.selvitro.rental.data.Money
import it.selvitro.rental.data.NetChoice
import it.selvitro.rental.data.attempt
import it.selvitro.rental.data.t
import it.selvitro.rental.data.userMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// ---- Libro candidati + sheet di proposta ---------------------------------

private fun getTypedText(state: MutableState<String>): String {
    return state.value
}

private fun getAcceptList(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setAcceptList(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getPriceText(state: MutableState<String>): String {
    return state.value
}

private fun getCapNotice(state: MutableState<String?>): String? {
    return state.value
}

private fun getSending(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setSending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getError(state: MutableState<String?>): String? {
    return state.value
}

private fun getLowPrice(state: MutableState<Double?>): Double? {
    return state.value
}

private fun getAskLow(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setAskLow(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setError(state: MutableState<String?>, text: String?) { state.value = text }
private fun setPriceText(state: MutableState<String>, text: String) { state.value = text }
private fun setCapNotice(state: MutableState<String?>, text: String?) { state.value = text }
private fun setLowPrice(state: MutableState<Double?>, net: Double?) { state.value = net }
// Riempie il campo con l'importo max NETTO a cui la proposta è lavorabile e disattiva accetta-lista.
// [notice] spiega perché, o null per il messaggio standard dal server.
internal fun proposeMax(
    acceptList: MutableState<Boolean>,
    priceText: MutableState<String>,
    capNotice: MutableState<String?>,
    net: Double,
    notice: String?,
) {
    // The accept-list flag goes false before the field is filled, so the next send gives netToSend
    // a false flag together with the proposed maximum as text.
    setAcceptList(acceptList, value = false)
    setPriceText(priceText, Money.field(net))
    // The notice is stored as given, so passing null also clears any earlier notice.
    setCapNotice(capNotice, notice)
}

// Invia la proposta. Validazione locale via [GareLogic.netToSend], poi invio al server.
// Esito: Sent / LowPrice / Refused / AboveCap.
internal fun send(
    candidate: GaraCandidate?,
    card: GaraCard,
    scope: CoroutineScope,
    acceptList: MutableState<Boolean>,
    priceText: MutableState<String>,
    error: MutableState<String?>,
    capNotice: MutableState<String?>,
    sending: MutableState<Boolean>,
    client: ApiClient,
    onDone: (String) -> Unit,
    onClose: () -> Unit,
    lowPrice: MutableState<Double?>,
    askLow: MutableState<Boolean>,
    confirmLowPrice: Boolean,
) {
    // The input is checked locally against card.maxNet first, and only the Ok branch reaches the
    // server.
    when (val decision = GareLogic.netToSend(getAcceptList(acceptList), candidate, getPriceText(priceText), card.maxNet)) {
        is NetChoice.Error -> setError(error, decision.error.text)
        // Oltre il massimo: mostra l'errore con l'importo massimo accettabile.
        is NetChoice.AboveCap -> setError(error, GareLogic.aboveCapInputText(decision.maxNet))
        // Listino sopra il massimo: spiega perché e riempi il campo col massimo ammesso.
        is NetChoice.ListAboveCap -> proposeMax(acceptList, priceText, capNotice, decision.maxNet, GareLogic.listAboveCapText(decision.maxNet))
        is NetChoice.Ok -> {
            val net = decision.net
            // A null candidate ends the call here, before the sending flag is raised, so the sheet
            // is never left marked as sending.
            val candidate = candidate ?: return
            setSending(sending, true)
            // The old error is cleared before the request so it is not still shown while the reply
            // is pending.
            setError(error, null)
            scope.launch {
                // confirmLowPrice is passed to the server unchanged, and this function never sets
                // it.
                attempt { sendGaraOffer(client, card, candidate, net, confirmLowPrice) }
                    .onSuccess { r ->
                        when (r) {
                            GaraOfferResult.Sent -> {
                                onDone(t("Proposta inviata: ti avvisiamo con l'esito."))
                                // The refresh is bumped after the success message is reported and
                                // before the sheet is closed.
                                DataRefresh.bump()
                                onClose()
                            }
                            // Sotto il prezzo minimo: avvisa e chiedi conferma esplicita.
                            is GaraOfferResult.LowPrice -> {
                                // Only the server's minimum net and the ask flag are stored here,
                                // and nothing is resent from this branch.
                                setLowPrice(lowPrice, r.minNet)
                                setAskLow(askLow, value = true)
                            }
                            is GaraOfferResult.Refused -> setError(error, r.text)
                            // Sopra il massimo: mostra l'esito e, se noto, riempi l'importo max accettabile.
                            is GaraOfferResult.AboveCap -> {
                                setError(error, r.text)
                                // When the server gives no maximum, only the refusal text is shown
                                // and the typed amount stays as it is.
                                r.maxNet?.let { proposeMax(acceptList, priceText, capNotice, it, notice = null) }
                            }
                        }
                    }
                    .onFailure { setError(error, userMessage(it)) }
                // This runs after either handler, including on success after onClose, so the
                // sending flag always drops once the request has finished.
                setSending(sending, false)
            }
        }
    }
}
