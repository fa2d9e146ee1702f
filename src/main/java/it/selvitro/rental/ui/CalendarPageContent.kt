/*
 * Renders the calendar screen's main list item from state holders owned by the caller, and writes
 * the user's choices back into those same holders. Picking a model, changing the month, tapping a
 * day or asking to close a period or service a plate only updates a MutableState. No data is
 * fetched directly here. Closure cards, block removal and the retry action go to ClosureCard,
 * removeBlock and reloadCalendar, which get the same holders so they can update days, closures,
 * blocks and the error message in place.
 */
package it.selvitro.rental.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import it.selvitro.core.design.BkChipTone
import it.selvitro.core.design.BkColor
import it.selvitro.core.design.BkToastData
import it.selvitro.core.design.v2.NccButton
import it.selvitro.core.design.v2.NccButtonStyle
import it.selvitro.core.design.v2.NccCard
import it.selvitro.core.design.v2.NccPill
import it.selvitro.core.design.v2.NccSectionTitle
import it.selvitro.rental.data.ApiClient
import it.selvitro.rental.data.CalendarDay
import it.selvitro.rental.data.CalendarLogic
import it.selvitro.rental.data.Closure
import it.selvitro.rental.data.Dates
import it.selvitro.rental.data.Plate
import it.selvitro.rental.data.RentalModel
import it.selvitro.rental.data.UnitBlock
import it.selvitro.rental.data.UnitStatus
import it.selvitro.rental.data.t
import kotlinx.coroutines.CoroutineScope

/**
 * Content of the calendar screen's main list item: model filter chips, month header, grid with
 * legend and day detail, closures and, for the selected model, its plates with their blocks.
 * When loading failed and no days are available, a load error with retry is shown instead.
 */
@Composable
internal fun LazyItemScope.CalendarPageContent(
    scope: CoroutineScope,
    client: ApiClient,
    selectedModel: RentalModel?,
    selectedModelId: MutableState<String?>,
    fleet: MutableState<List<RentalModel>>,
    currentMonth: MutableState<String>,
    errorMessage: MutableState<String?>,
    calendarDays: MutableState<List<CalendarDay>>,
    loading: MutableState<Boolean>,
    closures: MutableState<List<Closure>>,
    selectedDate: MutableState<String>,
    closeDialogVisible: MutableState<Boolean>,
    toast: MutableState<BkToastData?>,
    blocksByPlate: MutableState<Map<String, List<UnitBlock>>>,
    maintenancePlate: MutableState<Plate?>,
) {
    // One column with fixed spacing holds every section, so sections that are hidden leave no gap.
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                    ) {
                        // A null selectedModelId means the whole fleet. This chip is selected
                        // exactly when no model is chosen, and tapping it puts that null back. The
                        // Grid and the closure filter below read the same null.
                        ChoiceChip(t("Tutta la flotta"), selectedModelId.value == null, testTag = "calendar-all") {
                            selectedModelId.value = null
                        }
                        // Each fleet model gets a chip that is selected when its id equals
                        // selectedModelId. The test tag is built from the model id, not the name,
                        // so two models with the same name still get different tags.
                        fleet.value.forEach { model ->
                            ChoiceChip(
                                model.name,
                                selectedModelId.value == model.id,
                                testTag = "calendar-model-${model.id}",
                            ) { selectedModelId.value = model.id }
                        }
                    }
                    // Month navigation works on currentMonth as a year-month string. CalendarLogic
                    // works out the month before or after, and the header shows the result.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        IconButton(onClick = {
                            currentMonth.value = CalendarLogic.prevMonth(currentMonth.value)
                        }) { Icon(Icons.Filled.ChevronLeft, null) }
                        // Adding "-01" turns the year-month into the first day of that month, so
                        // Dates.month can format it. With weight(1f) the title fills the space
                        // between the two arrows and stays centred.
                        Txt(
                            Dates.month("${currentMonth.value}-01"),
                            18,
                            FontWeight.Bold,
                            modifier = Modifier.weight(1f),
                            align = TextAlign.Center,
                        )
                        // Only the forward arrow has a test tag, so tests can move forward by
                        // month but have no tag to move back.
                        IconButton(
                            onClick = {
                                currentMonth.value = CalendarLogic.nextMonth(currentMonth.value)
                            },
                            modifier = Modifier.testTag("calendar-next"),
                        ) { Icon(Icons.Filled.ChevronRight, null) }
                    }
                // The error view replaces the content only when both things are true: there is an
                // error and no days are loaded. If a reload fails while days from an earlier load
                // are still in calendarDays, the grid keeps showing them and no error appears.
                if (errorMessage.value == null || calendarDays.value.isNotEmpty()) {
                        // The Grid shows the days for the selected model (null means the whole
                        // fleet) and reports a tapped date through onSelect, which becomes the new
                        // selectedDate.
                        Grid(
                            month = currentMonth.value,
                            days = calendarDays.value,
                            modelId = selectedModelId.value,
                            selected = selectedDate.value,
                            onSelect = { selectedDate.value = it },
                        )
                    Legend()
                        // The detail finds its day by matching dates among the loaded days. It
                        // gets null when no date is selected or the selected date is not among the
                        // loaded days. The raw date is passed as well so the detail still knows
                        // which date was picked.
                        DayDetail(
                            day = calendarDays.value.firstOrNull { it.date == selectedDate.value },
                            key = selectedDate.value,
                            modelId = selectedModelId.value,
                            models = fleet.value,
                            loading = loading.value,
                        )
                        // This button only sets closeDialogVisible to true. Nothing in this
                        // composable opens or shows a dialog.
                        NccButton(
                            t("Chiudi un periodo"),
                            onClick = { closeDialogVisible.value = true },
                            style = NccButtonStyle.Outline,
                            icon = Icons.Filled.Lock,
                            modifier = Modifier.testTag("calendar-close"),
                        )
                    // Closures that apply to the whole fleet (modelId null) are always shown. When
                    // no model is selected, every closure is shown. Example: with model "A"
                    // selected, closures for null and for "A" are kept and one for "B" is left
                    // out.
                    val visibleClosures = closures.value.filter { closure ->
                        selectedModelId.value == null || closure.modelId == null || closure.modelId == selectedModelId.value
                    }
                    // The heading and cards are skipped entirely when no closure passes the
                    // filter.
                    if (visibleClosures.isNotEmpty()) {
                        NccSectionTitle(t("Chiusure"))
                        visibleClosures.forEach { closure ->
                            NccCard(padding = 12.dp) {
                                // Each card gets the state holders it may change, such as
                                // closures and calendarDays, so reopening a closure can
                                // refresh this screen in place.
                                ClosureCard(
                                    closure = closure,
                                    scope = scope,
                                    client = client,
                                    modelsState = fleet,
                                    loadingState = loading,
                                    currentMonth = currentMonth,
                                    calendarDays = calendarDays,
                                    errorState = errorMessage,
                                    closuresState = closures,
                                    selectedState = selectedDate,
                                    dialogState = closeDialogVisible,
                                    plateState = maintenancePlate,
                                    busyState = loading,
                                    selectedModelId = selectedModelId,
                                    toastState = toast,
                                )
                            }
                        }
                    }
                    // The plate section appears only when a model object was passed in and that
                    // model has at least one plate.
                    selectedModel?.let { model ->
                        if (model.plates.isNotEmpty()) {
                            NccSectionTitle(t("Targhe e manutenzione"))
                            // Retired plates are filtered out before their cards are drawn. The
                            // heading above is based on the full plate list.
                            model.plates.filter { it.status != UnitStatus.Retired }.forEach { unit ->
                                NccCard(padding = 12.dp) {
                                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                        Row(verticalAlignment = Alignment.CenterVertically) {
                                            Txt(unit.plate, 16, FontWeight.Bold, modifier = Modifier.weight(1f))
                                            // The pill is green (Ok) only for Available. Every
                                            // other non-retired status gets the amber tone.
                                            NccPill(
                                                unit.status.title,
                                                tone = if (unit.status == UnitStatus.Available) BkChipTone.Ok else BkChipTone.Amber,
                                            )
                                        }
                                        // Blocks are looked up by the plate's id, not by its plate
                                        // text. A plate with no entry in the map shows no block
                                        // rows.
                                        blocksByPlate.value[unit.id].orEmpty().forEach { block ->
                                            Row(verticalAlignment = Alignment.CenterVertically) {
                                                Icon(
                                                    Icons.Filled.Build,
                                                    null,
                                                    modifier = Modifier.size(14.dp),
                                                    tint = BkColor.muted,
                                                )
                                                // Each row shows the short form of the from and to
                                                // dates, followed by " · reason" only when a reason
                                                // exists. Example: from and to with reason
                                                // "tagliando" render as "<from> → <to> · tagliando",
                                                // and with no reason the text ends after the second
                                                // date.
                                                Txt(
                                                    "${Dates.short(block.from)} → ${Dates.short(block.to)}" +
                                                        (block.reason?.let { " · $it" } ?: ""),
                                                    13,
                                                    color = BkColor.muted,
                                                    modifier = Modifier
                                                        .padding(start = 6.dp)
                                                        .weight(1f),
                                                )
                                                // Removing a block gets every shared holder,
                                                // including blocksByPlate and calendarDays, so the
                                                // rows and the grid can reflect the change.
                                                IconButton(onClick = {
                                                    removeBlock(
                                                        scope = scope,
                                                        client = client,
                                                        plate = unit,
                                                        block = block,
                                                        fleet = fleet,
                                                        selectedModelId = selectedModelId,
                                                        blocksByPlate = blocksByPlate,
                                                        loading = loading,
                                                        currentMonth = currentMonth,
                                                        calendarDays = calendarDays,
                                                        errorMessage = errorMessage,
                                                        closures = closures,
                                                        selectedDate = selectedDate,
                                                        toast = toast,
                                                    )
                                                }) {
                                                    // Unlike the other icons, this one has a content
                                                    // description, so the remove action can be
                                                    // identified by accessibility services and tests.
                                                    Icon(Icons.Filled.Close, t("Rimuovi"))
                                                }
                                            }
                                        }
                                        // This button only stores the plate in maintenancePlate.
                                        // Whatever reads that holder takes care of starting
                                        // maintenance. The test tag uses the plate text.
                                        NccButton(
                                            t("Metti in manutenzione"),
                                            onClick = { maintenancePlate.value = unit },
                                            style = NccButtonStyle.Text,
                                            icon = Icons.Filled.Build,
                                            modifier = Modifier.testTag("plate-maintenance-${unit.plate}"),
                                        )
                                    }
                                }
                            }
                        }
                    }
                } else {
                        // In this branch an error was present when the condition was checked, and
                        // orEmpty only turns the nullable value into a String. Retry calls
                        // reloadCalendar with the same holders, so a successful load fills
                        // calendarDays and the content shows again.
                        LoadError(errorMessage.value.orEmpty()) {
                            reloadCalendar(
                                scope = scope,
                                loading = loading,
                                currentMonth = currentMonth,
                                client = client,
                                calendarDays = calendarDays,
                                errorMessage = errorMessage,
                                fleet = fleet,
                                closures = closures,
                                selectedDate = selectedDate,
                                selectedModelId = selectedModelId,
                            )
                        }
                }
    }
}
