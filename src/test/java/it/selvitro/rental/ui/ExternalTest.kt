package it.selvitro.rental.ui

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import it.selvitro.rental.RentalAppGraph
import it.selvitro.rental.data.Dates
import it.selvitro.rental.data.DemoBackend
import it.selvitro.rental.data.DemoMode
import it.selvitro.rental.data.ExtLogic
import it.selvitro.rental.data.ExtRentalsResponse
import it.selvitro.rental.data.RentalAccounting
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** External rentals, counterparts and accounting (J30-J32) in demo mode, reached as Profile reaches them. */
@RunWith(RobolectricTestRunner::class)
class ExternalTest {
    @get:Rule(order = 0) val fresh = FreshUiDispatcher()
    // Effects run on a test dispatcher driven by the test clock, so a load that comes back from
    // another thread resumes on the test's thread.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val rule = createComposeRule(StandardTestDispatcher())
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    private val api get() = RentalAppGraph.api
    private val month get() = ExtLogic.currentMonth()

    @Before fun enter() {
        RentalAppGraph.init(context)
        DemoMode.enter(context)
    }

    @After fun leave() = DemoMode.exit()

    /**
     * Profile's way in: a row of ExternalSection sets the route and ExternalFlow replaces the section
     * until it exits. [start] opens a route straight away, as Profile's debug start values do.
     */
    private fun open(row: String? = null, start: ExtRoute? = null) {
        rule.setContent {
            var route by remember { mutableStateOf(start) }
            val current = route
            if (current != null) ExternalFlow(current) { route = null } else Column { ExternalSection { route = it } }
        }
        row?.let { rule.onNodeWithText(it).tap() }
    }

    private fun waitTag(tag: String) = rule.waitUntil(15_000) { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
    private fun waitText(text: String) = rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun waitNoTag(tag: String) = rule.waitUntil(15_000) { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isEmpty() }
    // Taps through the click action, so nodes below the fold of the small test screen are reached too.
    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)
    private fun tapTag(tag: String) { waitTag(tag); rule.onNodeWithTag(tag).tap() }
    private fun type(tag: String, text: String) { waitTag(tag); rule.onNodeWithTag(tag).performTextReplacement(text) }
    private fun back() = rule.onNodeWithContentDescription("Indietro").tap()

    @Test fun monthListDetailCollectAndDelete() {
        open(row = "Noleggi esterni")
        // The arrows switch the month and the list follows: ext-1 is picked up today.
        tapTag("ext-next")
        waitNoTag("ext-rental-ext-1")
        tapTag("ext-prev")
        tapTag("ext-rental-ext-1")

        // Register a payment of 100 instead of the prefilled balance.
        tapTag("ext-collect")
        type("ext-collect-amount", "100")
        rule.onNodeWithText("Registra").tap()
        waitNoTag("ext-collect")
        assertEquals(100.0, runBlocking { api.extRental("ext-1") }.ledger.incasso, 0.001)

        // Delete after the confirmation: back on the month list, without it.
        tapTag("ext-delete")
        waitText("Eliminare il noleggio?")
        rule.onNodeWithText("Elimina").tap()
        waitTag("ext-new")
        waitNoTag("ext-rental-ext-1")
        assertFalse(runBlocking { api.extRentals(month) }.services.any { it.id == "ext-1" })

        // Back on the first route leaves the flow for Profile's section.
        back()
        waitText("Incassi, fornitori e colleghi del mese")
    }

    @Test fun newRentalConfirmsOverbookingThenOpensAndEdits() {
        open(row = "Noleggi esterni")
        tapTag("ext-new")
        waitTag("ext-price")
        // The form starts on the first model, today to tomorrow: no Vespa is free today.
        type("ext-price", "80")
        tapTag("ext-save")
        waitTag("ext-overbooking")
        rule.onNodeWithText("Mezzi non sufficienti").assertExists()
        tapTag("ext-overbooking-force")

        // Saved anyway: the detail of the new rental, which reports the missing vehicle.
        waitTag("ext-shortfall")
        val created = runBlocking { api.extRentals(month) }.services.firstOrNull { it.price == 80.0 }
        assertNotNull(created)
        assertEquals(Dates.today(), Dates.dayOf(created!!.pickupAt))

        tapTag("ext-edit")
        type("ext-price", "95")
        tapTag("ext-save")
        waitTag("ext-overbooking")
        tapTag("ext-overbooking-force")
        waitTag("ext-edit")
        assertEquals(95.0, runBlocking { api.extRental(created.id) }.price, 0.001)
    }

    @Test fun formChecksStopTheSave() {
        open(start = ExtRoute.Edit(null))
        tapTag("ext-save")
        waitTag("ext-error")
        rule.onNodeWithText("Scrivi il prezzo del noleggio.").assertExists()

        type("ext-price", "80")
        type("ext-balance", "abc")
        tapTag("ext-save")
        waitText("Importo non valido.")

        // A colleague rental needs the colleague: the demo's one is taken at once.
        tapTag("ext-colleague")
        waitTag("ext-colleague-pick")
        type("ext-balance", "")
        tapTag("ext-save")
        waitTag("ext-edit")
        val saved = runBlocking { api.extRentals(month) }.services.first { it.price == 80.0 }
        assertEquals("cp-collega", saved.externalOperatorId)
    }

    @Test fun aDetailThatFailsToLoadShowsTheErrorAndRetry() {
        open(start = ExtRoute.Detail("ext-missing"))
        waitText("Noleggio non trovato.")
        rule.onNodeWithText("Riprova").assertExists()
    }

    // Another month is chosen while the server answers: the answer for the month left behind is dropped.
    @Test fun aLoadOfAMonthLeftBehindIsDropped() {
        val shown = mutableStateOf(month)
        val filter = mutableStateOf("all")
        var answering = false
        DemoMode.enter(DemoBackend("{}", "", null) { if (answering) { shown.value = ExtLogic.shiftMonth(month, 1); filter.value = "direct" }; Instant.now() })
        answering = true
        val data = mutableStateOf<ExtRentalsResponse?>(null)
        runBlocking { extRentalsScreenLoad(api, shown, data, mutableStateOf(null)) }
        assertNull(data.value)
        // So is a month's accounting for a filter left behind.
        val accounting = mutableStateOf<RentalAccounting?>(null)
        filter.value = "all"
        runBlocking { accountingMonthScreenLoad(api, month, filter, accounting, mutableStateOf(null)) }
        assertNull(accounting.value)
    }

    @Test fun counterpartsThatFailToLoadShowTheErrorAndRetry() {
        DemoMode.enter(DemoBackend("""{"extRentals":[],"extCounterparts":[{"name":"Senza id"}]}""", "", null))
        open(start = ExtRoute.Counterparts)
        waitText("Riprova")
    }

    @Test fun counterpartsAddEditArchiveAndRestore() {
        open(row = "Fornitori e colleghi")
        tapTag("cp-add-supplier")
        type("cp-name", "Hotel Roma")
        tapTag("cp-save")
        waitText("Hotel Roma")
        val added = runBlocking { api.counterparts() }.counterparts.first { it.name == "Hotel Roma" }
        assertTrue(added.isSupplier)

        // Edit it.
        rule.onNodeWithText("Hotel Roma").tap()
        type("cp-name", "Hotel Roma Centro")
        tapTag("cp-save")
        waitText("Hotel Roma Centro")

        // Archive the colleague, then restore it from the archived section.
        rule.onNodeWithText("Scooter Amici").tap()
        tapTag("cp-archive")
        waitTag("cp-restore-cp-collega")
        assertTrue(runBlocking { api.counterparts() }.counterparts.first { it.id == "cp-collega" }.archived)
        tapTag("cp-restore-cp-collega")
        waitNoTag("cp-restore-cp-collega")
        assertFalse(runBlocking { api.counterparts() }.counterparts.first { it.id == "cp-collega" }.archived)
    }

    @Test fun aColleagueNeedsNameAndContact() {
        open(start = ExtRoute.Counterparts)
        tapTag("cp-add-operator")
        type("cp-name", "Noleggi Rossi")
        tapTag("cp-save")
        waitText("Servono nome e referente.")
        assertFalse(runBlocking { api.counterparts() }.counterparts.any { it.name == "Noleggi Rossi" })
    }

    @Test fun accountingYearMonthAndSettleBothSides() {
        open(row = "Contabilità")
        tapTag("acc-month-$month")
        waitTag("acc-row-ext-1")
        waitText("Hotel Mediterraneo")
        rule.onNodeWithText("Tutto saldato").assertDoesNotExist()

        // Settle the supplier from the rental's detail; back on the month it is settled.
        tapTag("acc-row-ext-1")
        tapTag("ext-settle-supplier")
        waitNoTag("ext-settle-supplier")
        rule.onNodeWithText("Fornitore saldato").assertExists()
        back()
        waitText("Tutto saldato")

        // The colleague's rental, in its own month: pay the colleague.
        val m2 = Dates.dayOf(runBlocking { api.extRental("ext-2") }.pickupAt)!!.take(7)
        back()
        tapTag("acc-month-$m2")
        tapTag("acc-row-ext-2")
        tapTag("ext-settle-operator")
        waitNoTag("ext-settle-operator")
        rule.onNodeWithText("Collega pagato").assertExists()
        assertNotNull(runBlocking { api.extRental("ext-2") }.externalOperatorSettledAt)
    }

    @Test fun theDirectFilterLeavesOutSupplierRentals() {
        open(start = ExtRoute.AccountingMonth(month))
        waitTag("acc-row-ext-1")
        rule.onNodeWithText("Diretti").tap()
        waitNoTag("acc-row-ext-1")
    }
}
