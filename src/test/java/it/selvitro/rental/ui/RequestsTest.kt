package it.selvitro.rental.ui

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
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
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ApplicationProvider
import it.selvitro.rental.RentalAppGraph
import it.selvitro.rental.data.DemoMode
import java.io.File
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
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    private var badge = -1
    private var thread: String? = null

    @Before fun enter() {
        RentalAppGraph.init(context)
        DemoMode.enter(context)
    }

    @After fun leave() = DemoMode.exit()

    /** The one spot where the tab opens, as TabsScreen opens it. */
    private fun openRequests(requestId: String? = null, garaJobId: String? = null) {
        rule.setContent {
            RequestsScreen(
                onRequestSelected = { badge = it },
                openRequestId = requestId, onOpenRequestHandled = {},
                openGaraJobId = garaJobId, onOpenGaraHandled = {},
                onOpenThreadHandled = { thread = it },
            )
        }
    }

    private fun waitFor(matcher: SemanticsMatcher) =
        rule.waitUntil(5_000) { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    private fun waitTag(tag: String) = waitFor(hasTestTag(tag))
    private fun waitText(text: String) = waitFor(hasText(text, substring = true))
    private fun waitGone(tag: String) =
        rule.waitUntil(5_000) { rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isEmpty() }

    /** Scrolls the page to [tag] and taps it. */
    private fun tapOnPage(tag: String) {
        waitTag(tag)
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasTestTag(tag))
        rule.onNodeWithTag(tag).performClick()
    }

    /** Taps [tag] inside a sheet (its content scrolls). */
    private fun tapInSheet(tag: String) {
        waitTag(tag)
        rule.onNodeWithTag(tag).performScrollTo().performClick()
    }

    private fun inside(tag: String, parent: String) = hasTestTag(tag) and hasAnyAncestor(hasTestTag(parent))

    /** A small real PNG (the seed's photo) in the cache dir, as the photo picker would hand it back. */
    private fun photo(name: String): Uri {
        val file = File(context.cacheDir, name)
        context.assets.open("demo/photo.png").use { input -> file.outputStream().use { input.copyTo(it) } }
        return Uri.fromFile(file)
    }

    /** Answers the photo picker the screen just launched with [uris]. */
    private fun pickPhotos(vararg uris: Uri) {
        rule.waitForIdle()
        val shadow = shadowOf(rule.activity)
        val asked = shadow.nextStartedActivityForResult
        val data = Intent().apply {
            clipData = ClipData.newRawUri(null, uris.first()).also { clip -> uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) } }
        }
        shadow.receiveResult(asked.intent, Activity.RESULT_OK, data)
        rule.waitForIdle()
    }

    /** The PDF the screen handed to a viewer. */
    private fun openedPdf(): Intent {
        rule.waitUntil(5_000) { shadowOf(rule.activity).peekNextStartedActivity() != null }
        return shadowOf(rule.activity).nextStartedActivity
    }

    @Test fun j16RequestsListFiltersBadgeAndAnswer() {
        openRequests()
        waitTag("request-r-1001")
        assertEquals(2, badge)
        rule.onNodeWithTag("requests-filter-confirmed").performClick()
        waitTag("request-r-1003")
        rule.onNodeWithTag("requests-filter-open").performClick()
        waitTag("request-r-1002")
        rule.onNode(inside("request-accept", "request-r-1001")).performClick()
        waitText("Accettata: il cliente riceve il link per l'acconto.")
        waitGone("request-r-1001")
        assertEquals(1, badge)
        rule.onNode(inside("request-decline", "request-r-1002")).performClick()
        waitText("Segnato: ora se ne occupa SelviTro.")
        waitGone("request-r-1002")
        assertEquals(0, badge)
    }
}
