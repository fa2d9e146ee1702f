/*
 * Drives TodayScreen and MessagesScreen under Robolectric against the demo backend, checking what
 * they list, which callbacks they fire and how the chat and the service recaps answer. Each test
 * enters demo mode before it runs and exits it afterwards. Screens load asynchronously, so after
 * opening a screen a test first waits up to 15 seconds for a tag or text, and only then asserts.
 * Callbacks are caught in local lists or counters and compared after clicks.
 */
package it.selvitro.rental.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import it.selvitro.rental.RentalAppGraph
import it.selvitro.rental.data.DemoBackend
import it.selvitro.rental.data.DemoMode
import kotlinx.coroutines.Dispatchers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J26 Today, J27 Messages, J28 service recaps, in demo mode on the bundled seed. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1400dp")
class TodayMessagesTest {
    /**
     * Order 0 makes this rule wrap the compose rule at order 1, so it is set up before that rule
     * and torn down after it.
     */
    @get:Rule(order = 0) val fresh = FreshUiDispatcher()
    // Effects run on the main thread, as in the app: under the rule's default unconfined
    // dispatcher a call that returns from another thread (ApiClient hops to Dispatchers.Default)
    // resumes there and may recompose off the main thread.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val rule = createComposeRule(Dispatchers.Main)
    /**
     * A getter, so every read fetches the Robolectric application context again.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Before fun enter() {
        RentalAppGraph.init(context)
        DemoMode.enter(context)
    }

    @After fun leave() = DemoMode.exit()

    /** The one spot where the tests open a screen. */
    private fun open(screen: @Composable () -> Unit) = rule.setContent(screen)

    /**
     * Goes through onAllNodes so that zero matches just returns an empty list, where onNodeWithTag
     * would fail. waitUntil fails the test once 15 seconds pass with the tag still absent.
     */
    private fun waitFor(tag: String) = rule.waitUntil(15_000) {
        rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Matches by substring, so the text also counts when it sits inside a longer label.
     */
    private fun waitForText(text: String) = rule.waitUntil(15_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Looks once, without waiting; callers let the screen settle first when a node has to
     * disappear.
     */
    private fun gone(tag: String) = rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isEmpty()

    @Test fun todayListsPickupsAndReturnsOpensARequestAndShowsTheReminderOnce() {
        val opened = mutableListOf<String>()
        val tabs = mutableListOf<Tab>()
        open { TodayScreen(onTabSelected = { tabs += it }, onOpenRequest = { opened += it }) }
        // Once this row appears the list has loaded, so the other rows can be asserted at once.
        waitFor("today-row-r-1003")
        rule.onNodeWithTag("today-pickups").assertExists()
        rule.onNodeWithTag("today-row-r-1004").assertExists()
        rule.onNodeWithText("RN-1003", substring = true).assertExists()
        rule.onNodeWithText("RN-1004", substring = true).assertExists()
        // Tomorrow's pickup is not today's.
        assertTrue(gone("today-row-r-1005"))

        rule.onNodeWithTag("today-row-r-1003").performClick()
        // The callback gets the request id, not the RN number shown in the row.
        assertEquals(listOf("r-1003"), opened)

        // Immediate sale is off in the seed: the reminder leads to the Profile tab, once.
        waitFor("today-reminder")
        rule.onNodeWithTag("today-reminder-open").performClick()
        assertEquals(listOf(Tab.Profile), tabs)
        rule.waitForIdle()
        assertTrue(gone("today-reminder"))
        // Opening the reminder also records it as seen, which is why it is gone after the click.
        assertTrue(ImmediateSaleReminder.seen(context))
    }

    @Test fun todayLoadFailureOffersRetry() {
        // Swaps in a backend whose seed holds one request with nothing but an id. The test expects
        // this load to fail, so the retry label shows and the pickups section does not.
        DemoMode.enter(DemoBackend("""{"requests":[{"id":"r-x"}]}""", "", null))
        open { TodayScreen(onTabSelected = {}, onOpenRequest = {}) }
        waitForText("Riprova")
        assertTrue(gone("today-pickups"))
    }

    @Test fun messagesCountUnreadOpenAThreadAndSend() {
        val unread = mutableListOf<Int>()
        open { MessagesScreen(onUnreadChanged = { unread += it }, openThreadId = null, onOpenThreadHandled = {}) }
        waitFor("thread-th-1003")
        // Reads the last value because the callback may fire more than once while the counts load.
        assertEquals(1, unread.last())
        // The badge sits inside the clickable thread row, whose merged node hides its children's
        // tags.
        rule.onNodeWithTag("thread-unread-th-demo-admin", useUnmergedTree = true).assertExists()

        rule.onNodeWithTag("thread-th-1003").performClick()
        waitFor("chat-message-msg-3")
        // Send stays disabled while the input is empty.
        rule.onNodeWithTag("chat-send").assertIsNotEnabled()
        rule.onNodeWithTag("chat-input").performTextInput("Dalle 9 in poi.")
        rule.onNodeWithTag("chat-send").assertIsEnabled().performClick()
        waitForText("Dalle 9 in poi.")
    }

    @Test fun aNewMessageGoesToTheStaffThread() {
        var handled = 0
        open { MessagesScreen(onUnreadChanged = {}, openThreadId = null, onOpenThreadHandled = { handled++ }) }
        waitFor("messages-new")
        rule.onNodeWithTag("messages-new").performClick()
        rule.onNodeWithTag("chat-input").performTextInput("Mi serve aiuto col listino.")
        rule.onNodeWithTag("chat-send").performClick()
        // The reply names the staff thread, which then opens with its recap and the new message.
        waitFor("recap-card")
        waitForText("Mi serve aiuto col listino.")
        // openThreadId is null here, so no pushed thread was handed over and the callback must not
        // fire.
        assertEquals(0, handled)
    }

    @Test fun aPushedThreadOpensOnce() {
        var handled = 0
        open { MessagesScreen(onUnreadChanged = {}, openThreadId = "th-1003", onOpenThreadHandled = { handled++ }) }
        waitFor("chat-message-msg-3")
        // Exactly one call: the pushed thread is handled once, even though the screen recomposes.
        assertEquals(1, handled)
    }

    private fun openStaffThread() {
        open { MessagesScreen(onUnreadChanged = {}, openThreadId = "th-demo-admin", onOpenThreadHandled = {}) }
        // The acknowledge button appears only after the recap has loaded.
        waitFor("recap-ack")
    }

    @Test fun recapIsAcknowledged() {
        openStaffThread()
        rule.onNodeWithText("Netto € 180", substring = true).assertExists()
        rule.onNodeWithTag("recap-ack").performClick()
        waitFor("recap-status")
        rule.onNodeWithTag("recap-status").assertTextEquals("Ricevuto")
        // Acknowledged in the demo, the recap takes no further answer.
        assertTrue(gone("recap-problem"))
    }

    @Test fun aProblemIsReportedOnAServiceOnceTheNoteIsLongEnough() {
        openStaffThread()
        rule.onNodeWithTag("recap-problem").performClick()
        waitFor("recap-note")
        // The only service is preselected; a two-letter note is not enough.
        rule.onNodeWithTag("recap-note").performTextInput("no")
        rule.onNodeWithTag("recap-send").assertIsNotEnabled()
        rule.onNodeWithTag("recap-note").performTextInput(": il cliente arriva alle 11")
        rule.onNodeWithTag("recap-send").assertIsEnabled().performClick()
        waitFor("recap-status")
        rule.onNodeWithTag("recap-status").assertTextEquals("Problema segnalato")
        rule.onNodeWithText("no: il cliente arriva alle 11").assertExists()
        rule.onNodeWithText("Segnalo un altro problema").assertExists()
    }
}
