/*
 * Renders the detail of an external rental as a lazy list item and connects its buttons to state
 * that the caller owns. While the rental state is still null, the item shows either an error with
 * a retry or a loading view, and it shows the full detail once a rental is present. The collect
 * and delete buttons only raise flags (collect, confirmDelete) for other code to act on. The
 * settle buttons pass busy, toast, reload and a success message to runExtRentalAction.
 * confirmExtRentalDelete lowers the delete flag and then launches the delete.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.v2.NccButton
import it.selvitro.core.design.v2.NccButtonStyle
import it.selvitro.core.design.v2.NccCard
import it.selvitro.core.design.v2.NccGroup
import it.selvitro.core.design.v2.NccNotice
import it.selvitro.core.design.v2.NccNoticeTone
import it.selvitro.core.design.v2.NccPill
import it.selvitro.core.design.v2.NccSectionTitle
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.Dates
import it.selvitro.rental.data.ExtLogic
import it.selvitro.rental.data.ExtRental
import it.selvitro.rental.data.Money
import it.selvitro.rental.data.t
import it.selvitro.rental.data.tf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Every value is read from MutableState holders, so a change made anywhere to rental, notice, busy
 * or the flags recomposes this item. The only holders it writes directly are collect and
 * confirmDelete.
 */
@Composable
internal fun LazyItemScope.extRentalDetailItem(
    rental: MutableState<ExtRental?>,
    notice: MutableState<String?>,
    scope: CoroutineScope,
    client: ApiClient,
    id: String,
    reload: () -> Unit,
    onEdit: () -> Unit,
    busy: MutableState<Boolean>,
    collect: MutableState<Boolean>,
    toast: MutableState<BkToastData?>,
    confirmDelete: MutableState<Boolean>,
) {
    val r = rental.value
    Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
        when {
            // The error view wins only while no rental is loaded, so a notice left over after a
            // rental arrives is ignored here. The `?: ""` is needed because notice.value is read
            // again and cannot be smart-cast. Retry relaunches the load with the same id.
            r == null && notice.value != null -> LoadError(notice.value ?: "") {
                launchExtRentalLoad(scope, client, id, rental, notice)
            }
            // A null rental with no notice means the load has not finished yet.
            r == null -> Loading()
            else -> {
                // A null shortfall counts as 0, so the danger notice appears only for a positive
                // count. For example, a shortfall of 2 formats the message with 2.
                val shortfall = r.shortfall ?: 0
                if (shortfall > 0) {
                    NccNotice(
                        NccNoticeTone.Danger,
                        tf("Mancano %d mezzi in quelle date: sposta o annulla un noleggio.", shortfall),
                        icon = Icons.Filled.Warning, modifier = Modifier.testTag("ext-shortfall"),
                    )
                }
                NccGroup {
                    // Rentals by a colleague show the operator and an optional vehicle, and all
                    // other rentals show the model and quantity.
                    if (r.byColleague) {
                        InfoLine(t("Collega"), r.externalOperatorName ?: "—")
                        r.vehicleLabel?.let { InfoLine(t("Mezzo"), it) }
                    } else {
                        InfoLine(t("Il modello"), r.modelName ?: "—")
                        InfoLine(t("Numero di mezzi"), r.quantity.toString())
                    }
                    InfoLine(t("Ritiro"), Dates.shortWithTime(r.pickupAt) ?: "—")
                    InfoLine(t("Riconsegna"), Dates.shortWithTime(r.returnAt) ?: "—")
                    // A null delivery address is shown as pickup at the base rather than as a
                    // dash.
                    InfoLine(t("Consegna"), r.deliveryAddress ?: t("Ritiro in sede"))
                    InfoLine(t("Canale"), ExtLogic.channelLabel(r))
                    r.supplierDueDate?.let { InfoLine(t("Scadenza"), Dates.short(it)) }
                }
                // The customer section appears only when at least one contact field is set, and
                // each line inside it appears only when its own value is non-null.
                if (r.guestName != null || r.guestPhone != null || r.guestEmail != null) {
                    NccSectionTitle(t("Cliente"))
                    NccGroup {
                        r.guestName?.let { InfoLine(t("Nome"), it) }
                        r.guestPhone?.let { InfoLine(t("Telefono"), it) }
                        r.guestEmail?.let { InfoLine(t("Email"), it) }
                    }
                }
                NccSectionTitle(t("Soldi"))
                NccGroup {
                    InfoLine(t("Prezzo del noleggio"), Money.euro(r.price))
                    r.balanceAmount?.let { InfoLine(t("Da incassare al ritiro"), Money.euro(it)) }
                    InfoLine(t("Incassato"), Money.euro(r.ledger.incasso))
                    // Avere e dare al fornitore si mostrano solo per i noleggi con un fornitore.
                    if (r.supplierId != null) {
                        InfoLine(t("Avere dal fornitore"), Money.euro(r.ledger.avere))
                        InfoLine(t("Dare al fornitore"), Money.euro(r.ledger.dare))
                    }
                    r.externalOperatorCost?.let { InfoLine(t("Costo del collega"), Money.euro(it)) }
                    InfoLine(t("Margine"), Money.euro(r.margin))
                }
                // Le pillole dicono solo se fornitore e collega sono stati pagati o no.
                if (r.supplierId != null) {
                    // The pill tone follows the settled timestamp: Ok when it is set and Amber
                    // while it is null.
                    NccPill(
                        t(if (r.supplierSettledAt != null) "Fornitore saldato" else "Fornitore da saldare"),
                        if (r.supplierSettledAt != null) BkChipTone.Ok else BkChipTone.Amber,
                    )
                }
                if (r.externalOperatorId != null) {
                    NccPill(
                        t(if (r.externalOperatorSettledAt != null) "Collega pagato" else "Collega da pagare"),
                        if (r.externalOperatorSettledAt != null) BkChipTone.Ok else BkChipTone.Amber,
                    )
                }
                r.notes?.let { NccCard { Txt(it, size = 15) } }
                // "Registra incasso" non c'è se è già stato incassato.
                if (!r.ledger.riscosso) {
                    // Pressing this does not call the API. It sets collect for another component
                    // to handle, and like every action button it is disabled while busy is true.
                    NccButton(
                        t("Registra incasso"),
                        NccButtonStyle.Navy,
                        enabled = !busy.value, modifier = Modifier.testTag("ext-collect"),
                        onClick = { collect.value = true },
                    )
                }
                // The button shows only while a supplier exists and is unsettled. After a reload
                // that returns supplierSettledAt, the button disappears and the pill above turns
                // Ok.
                if (r.supplierId != null && r.supplierSettledAt == null) {
                    NccButton(
                        t("Segna saldato il fornitore"),
                        NccButtonStyle.Outline,
                        enabled = !busy.value, modifier = Modifier.testTag("ext-settle-supplier"),
                    ) {
                        // The API call uses r.id, the rental on screen, while id, rental and
                        // notice are forwarded with it.
                        runExtRentalAction(scope, busy, reload, toast, client, id, rental, notice,
                            t("Fornitore saldato.")) { settleRentalAsSupplier(client, r) }
                    }
                }
                if (r.externalOperatorId != null && r.externalOperatorSettledAt == null) {
                    NccButton(
                        t("Segna pagato il collega"),
                        NccButtonStyle.Outline,
                        enabled = !busy.value, modifier = Modifier.testTag("ext-settle-operator"),
                    ) {
                        runExtRentalAction(scope, busy, reload, toast, client, id, rental, notice,
                            t("Collega pagato.")) { settleRentalAsOperator(client, r) }
                    }
                }
                NccButton(
                    t("Modifica"), NccButtonStyle.Outline, enabled = !busy.value,
                    modifier = Modifier.testTag("ext-edit"), onClick = onEdit,
                )
                // Deletion needs a second step. This only raises confirmDelete, and the delete
                // itself runs from confirmExtRentalDelete.
                NccButton(
                    t("Elimina il noleggio"), NccButtonStyle.Text,
                    enabled = !busy.value, modifier = Modifier.testTag("ext-delete"),
                ) { confirmDelete.value = true }
            }
        }
    }
}

/**
 * The load is launched without waiting, and the rental and notice holders are handed to
 * loadExtRental so the result can reach this item through them.
 */
private fun launchExtRentalLoad(scope: CoroutineScope, client: ApiClient, id: String, rental: MutableState<ExtRental?>, notice: MutableState<String?>) {
    scope.launch { loadExtRental(client, id, rental, notice) }
}

internal fun confirmExtRentalDelete(scope: CoroutineScope, confirmDelete: MutableState<Boolean>, client: ApiClient, id: String, onBack: () -> Unit, reload: () -> Unit, toast: MutableState<BkToastData?>) {
    // The flag is cleared before launching so the confirmation stops showing at once instead of
    // waiting for the delete to finish.
    confirmDelete.value = false
    scope.launch { extRentalDetailDelete(client, id, reload, onBack, toast) }
}

/**
 * Unlike the String? notice holders used above, this holder is non-null, so its current text is
 * returned as it is.
 */
internal fun noticeText(notice: MutableState<String>): String = notice.value
