package it.selvitro.rental.ui

import android.content.Context
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import it.selvitro.rental.RentalAppGraph
import it.selvitro.rental.data.CalendarLogic
import it.selvitro.rental.data.Dates
import it.selvitro.rental.data.DemoMode
import it.selvitro.rental.data.RentalConfig
import it.selvitro.stubs.AuthStub
import it.selvitro.stubs.StubServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Calendar tab on the demo seed: month and day detail, closures, maintenance blocks. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2000dp")
class CalendarTest {
    @get:Rule(order = 0) val fresh = FreshUiDispatcher()
    // Effects run on the main thread, as in the app.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val rule = createComposeRule(Dispatchers.Main)

    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    private val today get() = Dates.today()

    @Before fun enter() {
        RentalAppGraph.init(context)
        DemoMode.enter(context)
    }

    @After fun leave() = DemoMode.exit()

    /** The one spot that opens the screen. */
    private fun open() {
        rule.setContent { CalendarScreen() }
    }

    private fun waitForText(text: String, substring: Boolean = false) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitForTag(tag: String) = rule.waitUntil(15_000) {
        rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitGone(text: String, substring: Boolean = false) = rule.waitUntil(15_000) {
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isEmpty()
    }

    @Test fun monthForTheFleetAndOneModelWithTheDayDetail() {
        open()
        rule.onNodeWithText("Calendario").assertExists()
        // Today's detail: free units per model, the pickup and the return of the paid rentals.
        waitForText("0 liberi su 3")
        rule.onNodeWithTag("day-$today").assertExists()
        rule.onNodeWithText("Consegna · RN-1003", substring = true).assertExists()
        rule.onNodeWithText("Riconsegna · RN-1004", substring = true).assertExists()

        // One model: only its line in the detail, and its plates.
        waitForTag("calendar-model-m-panda")
        rule.onNodeWithTag("calendar-model-m-panda").performClick()
        waitForTag("plate-maintenance-GH124JK")
        rule.onNodeWithText("0 liberi su 3").assertDoesNotExist()
        rule.onNodeWithTag("calendar-all").performClick()
        waitForText("0 liberi su 3")

        // The next month: its title, and its first day selected.
        val next = CalendarLogic.nextMonth(today.take(7))
        rule.onNodeWithTag("calendar-next").performClick()
        waitForText(Dates.month("$next-01"))
        waitForText(Dates.short("$next-01"))
    }

    @Test fun closingTheSiteReportsThePaidRentalsAndAClosureReopens() {
        open()
        waitForTag("closure-reopen-c-1")
        rule.onNodeWithTag("calendar-close").performClick()
        waitForTag("closure-save")
        rule.onNodeWithTag("closure-reason").performTextInput("Festa")
        rule.onNodeWithTag("closure-save").performScrollTo().performClick()
        // The whole site today touches the two paid rentals of the day; the day reads closed.
        rule.waitForToast("Chiuso. Attenzione: 2 noleggi già pagati restano validi.")
        waitForText("Tutta la sede · Festa")
        rule.onNodeWithTag("closure-save").assertDoesNotExist()

        rule.onNodeWithTag("closure-reopen-c-1").performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithTag("closure-reopen-c-1").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun aMaintenanceBlockIsRemovedAndAnotherAdded() {
        open()
        waitForTag("calendar-model-m-vespa")
        rule.onNodeWithTag("calendar-model-m-vespa").performClick()
        waitForText("· Tagliando", substring = true)
        rule.onNodeWithContentDescription("Rimuovi").performClick()
        waitGone("· Tagliando", substring = true)

        rule.onNodeWithTag("plate-maintenance-AB12345").performClick()
        waitForTag("maintenance-save")
        rule.onNodeWithTag("maintenance-note").performTextInput("Gomme")
        rule.onNodeWithTag("maintenance-save").performScrollTo().performClick()
        waitForText("· Gomme", substring = true)
        rule.onNodeWithTag("maintenance-save").assertDoesNotExist()
    }

    @Test fun failuresShowTheirMessageAndRetryLoadsTheMonth() {
        val signedOut = "Sessione scaduta, effettua di nuovo l'accesso."
        // Out of demo mode and signed out, the month can't load: the error with its retry.
        DemoMode.exit()
        open()
        waitForText(signedOut)
        rule.onNodeWithTag("day-$today").assertDoesNotExist()
        // Signing in reloads nothing by itself (entering the demo would): Riprova does.
        val server = StubServer().apply { start(RentalConfig.STUB_PORT) }
        try {
            runBlocking { RentalAppGraph.auth.login(AuthStub.DEMO_EMAIL, AuthStub.DEMO_PASSWORD) }
            rule.onNodeWithText("Riprova").performClick()
            waitForTag("day-$today")
            waitGone(signedOut)

            // A closure the server refuses: its message in the sheet, which stays open.
            rule.onNodeWithTag("calendar-close").performClick()
            waitForTag("closure-save")
            runBlocking { RentalAppGraph.auth.logout() }
            rule.onNodeWithTag("closure-save").performScrollTo().performClick()
            waitForText(signedOut)
            rule.onNodeWithTag("closure-save").assertExists()
        } finally {
            server.stop()
        }
    }
}
