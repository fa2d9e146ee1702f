/*
 * Exercises the Requests tab in demo mode: the list with its filters and badge, the booking
 * detail, contracts, handovers and the Gare board. Each test composes `RequestsScreen` directly
 * and records its badge and chat-thread callbacks in fields, so the test can assert on them.
 * Helpers poll for up to 15 s for tags or text, scroll the page or a sheet until the target
 * exists, and then act on it. Activity results are faked through Robolectric's shadow. The photo
 * picker is answered with files copied from an asset, and opened PDFs are read back from the
 * started intents. Changes made through the screen are also checked on the backend through `api`.
 */
package it.selvitro.rental.ui

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import it.selvitro.rental.RentalAppGraph
import it.selvitro.rental.data.DemoMode
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The Requests tab's jobs (J16-J20) in demo mode: DemoMode.enter on the bundled seed, DemoBackend answering ApiClient. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class RequestsTest {
    /**
     * Order 0 runs the dispatcher reset before the Compose rule creates its activity.
     */
    @get:Rule(order = 0) val fresh = FreshUiDispatcher()
    // Effects run on the main thread, as in the app: under the rule's default unconfined
    // dispatcher a reply from another thread resumes there and writes the screen's state off it.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val rule = createAndroidComposeRule<ComponentActivity>(Dispatchers.Main)
    /**
     * Getters, so that the graph is read after `init` in `enter`.
     */
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    private val api get() = RentalAppGraph.api
    /**
     * -1 means the screen has not reported a badge yet; `thread` stays null until the screen opens
     * a chat.
     */
    private var badge = -1
    private var thread: String? = null

    @Before fun enter() {
        // FileProvider keeps its roots in a static cache, which would still point at an earlier
        // test's cache dir.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // `init` must run before `DemoMode.enter`, which then answers `api` from the bundled seed.
        RentalAppGraph.init(context)
        DemoMode.enter(context)
    }

    /**
     * Leaving the demo after each test keeps it from carrying over into the next test.
     */
    @After fun leave() = DemoMode.exit()

    /** The one spot where the tab opens, as TabsScreen opens it. */
    private fun openRequests(requestId: String? = null, garaJobId: String? = null) {
        // Only the badge and thread callbacks are recorded; the "handled" callbacks do nothing,
        // because each test opens a single screen.
        rule.setContent {
            RequestsScreen(
                onBadge = { badge = it },
                openRequestId = requestId, onOpenRequestHandled = {},
                openGaraJobId = garaJobId, onOpenGaraHandled = {},
                onOpenThread = { thread = it },
            )
        }
    }

    /**
     * `fetchSemanticsNodes` on `onAllNodes` does not throw when nothing matches, so this polls
     * until at least one node does.
     */
    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(15_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    private fun waitTag(tag: String) = waitFor(hasTestTag(tag))
    private fun waitText(text: String) = waitFor(hasText(text, substring = true))
    /**
     * Matches either a tag or an exact text, so a single name such as "documents-verify" covers
     * both; it waits until neither is present.
     */
    private fun waitGone(tagOrText: String) = rule.waitUntil(15_000) {
        rule.onAllNodes(hasTestTag(tagOrText) or hasText(tagOrText)).fetchSemanticsNodes().isEmpty()
    }

    /** Scrolls the page to [tag] once it is there (the page loads on its own). */
    private fun scrollTo(tag: String) = rule.waitUntil(15_000) {
        // `performScrollToNode` throws while the target is not yet composed, so `runCatching`
        // turns each failure into another poll.
        runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasTestTag(tag)) }.isSuccess
    }

    /** Scrolls the page to [tag] and taps it. */
    private fun tapOnPage(tag: String) {
        // Scrolling first, because a node off screen cannot be clicked.
        scrollTo(tag)
        rule.onNodeWithTag(tag).performClick()
    }

    /** Taps [tag] inside a sheet (its content scrolls). */
    private fun tapInSheet(tag: String) {
        // Sheets appear asynchronously, so the wait comes before the scroll inside the sheet's own
        // scrolling content.
        waitTag(tag)
        rule.onNodeWithTag(tag).performScrollTo().performClick()
    }

    /**
     * `first` throws if no request has the id, which fails the surrounding wait or test.
     */
    private suspend fun request(id: String) = api.requests().first { it.id == id }

    /**
     * Limits a button to one row; every row carries the same accept, decline or respond tags.
     */
    private fun inside(tag: String, parent: String) = hasTestTag(tag) and hasAnyAncestor(hasTestTag(parent))

    /** A small real PNG (the seed's photo) in the cache dir, as the photo picker would hand it back. */
    private fun photo(name: String): Uri {
        val file = File(context.cacheDir, name)
        // Copies the asset byte for byte into the cache dir and returns a `file:` URI to it.
        context.assets.open("demo/photo.png").use { input -> file.outputStream().use { input.copyTo(it) } }
        return Uri.fromFile(file)
    }

    /** Answers the photo picker the screen just launched with [uris]. */
    private fun pickPhotos(vararg uris: Uri) {
        // Settles first, so that the picker launch the screen started is already recorded.
        rule.waitForIdle()
        val shadow = shadowOf(rule.activity)
        // Takes the next launch that asked for a result, which the result below is routed back to.
        val asked = shadow.nextStartedActivityForResult
        val data = Intent().apply {
            // One clip carries every URI: the first creates it and the rest are added, so four
            // photos give a clip of four items.
            clipData = ClipData.newRawUri(null, uris.first()).also { clip -> uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) } }
        }
        // Delivers `RESULT_OK` with the clip to the launch that was just taken.
        shadow.receiveResult(asked.intent, Activity.RESULT_OK, data)
        rule.waitForIdle()
    }

    /** The PDF the screen handed to a viewer (the photo pickers started before it are skipped). */
    private fun openedPdf(): Intent {
        var found: Intent? = null
        rule.waitUntil(15_000) {
            // Each poll pops started intents until it finds a VIEW intent or reaches one that is
            // not VIEW. A picker intent ends that poll, and the next poll pops the following
            // intent, so pickers are skipped one per poll.
            while (found == null) found = shadowOf(rule.activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } ?: break
            found != null
        }
        // Set by the time `waitUntil` returns; otherwise the wait would have timed out first.
        return found!!
    }

    /**
     * The seed starts with two answerable requests: accepting r-1001 takes the badge to 1, and
     * declining r-1002 takes it to 0.
     */
    @Test fun j16RequestsListFiltersBadgeAndAnswer() {
        openRequests()
        waitTag("request-r-1001")
        assertEquals(2, badge)
        // The filters are checked on the way: r-1003 appears under confirmed and r-1002 under
        // open.
        rule.onNodeWithTag("requests-filter-confirmed").performClick()
        waitTag("request-r-1003")
        rule.onNodeWithTag("requests-filter-open").performClick()
        waitTag("request-r-1002")
        rule.onNode(inside("request-accept", "request-r-1001")).performClick()
        // Waits for the backend to record the answer before checking that the row is gone.
        rule.waitUntilSaved { request("r-1001").confirmedAt != null }
        waitGone("request-r-1001")
        assertEquals(1, badge)
        rule.onNode(inside("request-decline", "request-r-1002")).performClick()
        rule.waitUntilSaved { request("r-1002").declinedAt != null }
        waitGone("request-r-1002")
        assertEquals(0, badge)
    }

    @Test fun j17BookingDetailShowsRequestModelVoucherContractAndHandovers() {
        openRequests(requestId = "r-1003")
        waitTag("booking-model")
        rule.onNode(hasText("Vespa Primavera 125") and hasAnyAncestor(hasTestTag("booking-model"))).assertExists()
        rule.onNodeWithText("Luca Bianchi").assertExists()
        // Reaching the voucher and the contract is itself the check that both sections render.
        scrollTo("booking-voucher")
        scrollTo("booking-contract")
        rule.onNode(hasText("Inviato") and hasAnyAncestor(hasTestTag("booking-contract"))).assertExists()
        rule.onNode(hasText("Caricati") and hasAnyAncestor(hasTestTag("booking-contract"))).assertExists()
        scrollTo("handover-check_in")
        tapOnPage("booking-chat")
        // The chat button passes the booking's thread id to `onOpenThread`.
        assertEquals("th-1003", thread)
    }

    @Test fun j18ContractSendReviewSignOnSiteAndPdf() {
        openRequests(requestId = "r-1003")
        // A request with no send count counts as 0, so the expected value after sending is `sends
        // + 1`.
        val sends = runBlocking { api.contract("r-1003") }.sendCount ?: 0
        tapOnPage("contract-send")
        rule.waitUntilSaved { api.contract("r-1003").sendCount == sends + 1 }
        tapOnPage("contract-review")
        tapInSheet("documents-verify")
        waitGone("documents-verify")
        waitFor(hasText("Verificati") and hasAnyAncestor(hasTestTag("booking-contract")))
        tapOnPage("contract-sign")
        waitTag("sign-pad")
        // Confirm stays disabled until something has been drawn on the pad.
        rule.onNodeWithTag("sign-confirm").performScrollTo().assertIsNotEnabled()
        // One swipe across the pad's middle is enough to count as a signature.
        rule.onNodeWithTag("sign-pad").performScrollTo().performTouchInput { swipe(centerLeft, centerRight) }
        tapInSheet("sign-confirm")
        waitGone("sign-pad")
        waitFor(hasText("Firmato") and hasAnyAncestor(hasTestTag("booking-contract")))
        tapOnPage("contract-pdf")
        // The VIEW intent must carry the PDF type and point at the demo contract file.
        val pdf = openedPdf()
        assertEquals(Intent.ACTION_VIEW, pdf.action)
        assertEquals("application/pdf", pdf.type)
        assertTrue(pdf.data.toString().endsWith("demo-contratto.pdf"))
    }

    @Test fun j19CheckInWithPlateKmFuelDamagePhotosThenCloseAndReport() {
        openRequests(requestId = "r-1003")
        tapOnPage("handover-check_in")
        waitTag("handover-open")
        rule.onNodeWithTag("handover-plate").performClick()
        // The plate is picked from the list shown by the plate field.
        rule.onNodeWithText("AB12345").performClick()
        rule.onNodeWithTag("handover-km").performTextInput("12500")
        // One step down must read "7/8" on the fuel gauge.
        rule.onNodeWithTag("handover-fuel-minus").performClick()
        rule.onNodeWithTag("handover-fuel").assertTextEquals("7/8")
        scrollTo("handover-damage")
        rule.onNodeWithTag("handover-damage").performTextInput("Graffio sul bauletto")
        tapOnPage("damage-library")
        // The damage photo is attached through the library picker before the damage row is added.
        pickPhotos(photo("damage.png"))
        tapOnPage("handover-damage-add")
        waitTag("damage-row-0")
        tapOnPage("handover-open")
        waitTag("handover-add-photo")
        scrollTo("handover-close")
        // Closing stays disabled until enough vehicle photos are in.
        rule.onNodeWithTag("handover-close").assertIsNotEnabled()
        tapOnPage("handover-add-photo")
        // Four photos meet the "at least 4" count shown in the text awaited next.
        pickPhotos(photo("v1.png"), photo("v2.png"), photo("v3.png"), photo("v4.png"))
        waitText("Foto del mezzo: 4 su almeno 4")
        // Enabled once the damage photo has uploaded too.
        rule.waitUntil(15_000) { runCatching { rule.onNodeWithTag("handover-close").assertIsEnabled() }.isSuccess }
        tapOnPage("handover-close")
        scrollTo("booking-handovers")
        // The closed handover's summary joins the kilometres and fuel entered above, "12500 km ·
        // 7/8".
        waitText("Chiuso · 12500 km · 7/8")
        tapOnPage("handover-report-check_in")
        // The handover report opens as a PDF in the same way as the contract.
        assertTrue(openedPdf().data.toString().endsWith("demo-verbale.pdf"))
    }

    @Test fun j20GareBoardMineOfferWithLowPriceConfirmationAndDecline() {
        openRequests(garaJobId = "g-2001")
        waitTag("gara-g-2001")
        rule.onNodeWithTag("gare-tab-mine").performClick()
        // The Mine tab lists the board's earlier offer, o-1990.
        waitTag("gara-mine-o-1990")
        rule.onNodeWithTag("gare-tab-open").performClick()
        rule.onNode(inside("gara-respond", "gara-g-2001")).performClick()
        tapInSheet("gara-offer-own")
        // Types a net price of 20 into the own-offer field.
        rule.onNodeWithTag("gara-offer-net").performScrollTo().performTextInput("20")
        tapInSheet("gara-offer-send")
        // 20 is far below the list price of 60: the server asks for a confirmation first.
        waitTag("gara-low-confirm")
        rule.onNodeWithText("Prezzo molto basso").assertExists()
        rule.onNodeWithTag("gara-low-confirm").performClick()
        waitGone("gara-g-2001")
        // g-2004 may sit below the fold, so the list is scrolled to that row's decline button
        // first.
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(inside("gara-decline", "gara-g-2004"))
        rule.onNode(inside("gara-decline", "gara-g-2004")).performClick()
        rule.onNodeWithTag("gara-decline-confirm").performClick()
        waitGone("gara-g-2004")
        rule.onNodeWithTag("gare-tab-mine").performClick()
        // The accepted low-price offer now appears under Mine as sent.
        waitText("PROPOSTA INVIATA")
    }

    @Test fun detailErrorsRejectWithoutReasonAndCheckInWithoutPlate() {
        openRequests(requestId = "r-1003")
        tapOnPage("contract-review")
        // Rejecting with no reason written shows an error and keeps the sheet open.
        tapInSheet("documents-reject")
        waitTag("documents-error")
        rule.onNodeWithTag("documents-error").assertTextEquals("Scrivi il motivo per il cliente.")
        // Cancelling closes the sheet before the handover part of the test.
        rule.onNodeWithText("Annulla").performScrollTo().performClick()
        waitGone("documents-reject")
        // No plate picked: the check-in is refused and asks for it.
        tapOnPage("handover-check_in")
        // Opening the check-in without a plate is refused with an error.
        tapOnPage("handover-open")
        waitTag("handover-error")
        rule.onNodeWithTag("handover-error").assertTextEquals("Scegli la targa del mezzo consegnato.")
    }

    @Test fun unknownRequestShowsItsErrorAndRetry() {
        // No request has the id r-404, so the detail shows its error with a retry.
        openRequests(requestId = "r-404")
        waitText("Richiesta non trovata.")
        rule.onNodeWithText("Riprova").assertExists()
    }

    @Test fun offerAboveTheCapIsProposedAtTheCapAndRefusedWhenTyped() {
        openRequests(garaJobId = "g-2002")
        waitTag("gara-g-2002")
        rule.onNode(inside("gara-respond", "gara-g-2002")).performClick()
        // The list price (165) is above the cap (150): the sheet proposes the cap and says why.
        waitText("Il tuo listino supera il massimo")
        rule.onNodeWithTag("gara-offer-net").assertTextEquals("150")
        // Typing 200, above the cap of 150, makes sending fail with the cap message.
        rule.onNodeWithTag("gara-offer-net").performTextReplacement("200")
        tapInSheet("gara-offer-send")
        waitTag("gara-offer-error")
        rule.onNodeWithTag("gara-offer-error").assertTextContains("Il netto massimo per questa richiesta", substring = true)
    }
}
