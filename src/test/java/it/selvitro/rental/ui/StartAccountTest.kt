package it.selvitro.rental.ui

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import it.selvitro.core.auth.AuthState
import it.selvitro.rental.DebugScreen
import it.selvitro.rental.MainActivity
import it.selvitro.rental.RentalAppGraph
import it.selvitro.rental.data.DataRefresh
import it.selvitro.rental.data.DemoMode
import it.selvitro.rental.data.L10n
import it.selvitro.rental.data.OnboardingPayload
import it.selvitro.rental.data.RentalConfig
import it.selvitro.rental.data.t
import it.selvitro.rental.data.tf
import it.selvitro.rental.push.PushRouter
import it.selvitro.rental.push.RentalMessagingService
import it.selvitro.stubs.AuthStub
import it.selvitro.stubs.StubServer
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Start, account and the tab shell (area A), from MainActivity on the app's wiring. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class StartAccountTest {
    @get:Rule(order = 0) val fresh = FreshUiDispatcher()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()
    private val stubs = StubServer()
    private var scenario: ActivityScenario<MainActivity>? = null
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    private val auth get() = RentalAppGraph.auth

    @Before fun start() {
        RentalAppGraph.init(context)
        stubs.start(RentalConfig.STUB_PORT)
    }

    @After fun stop() {
        scenario?.close()
        DemoMode.exit()
        DebugScreen.value = null
        PushRouter.consume()
        runBlocking { auth.logout() }
        stubs.stop()
    }

    /** The one spot where the app is opened: MainActivity, with [intent]'s extras when given. */
    private fun open(intent: Intent? = null) {
        scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch<MainActivity>(intent)
    }

    private fun waitFor(tag: String) = rule.waitUntil(15_000) { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }

    /** Whether the tab with [id] shows a badge of [count]. */
    private fun hasBadge(id: String, count: Int) =
        rule.onAllNodesWithTag("tab-$id").fetchSemanticsNodes().any { hasContentDescription(tf("%d da vedere", count)).matches(it) }

    private fun waitForText(text: String) = rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun logIn() = runBlocking { auth.login(AuthStub.DEMO_EMAIL, AuthStub.DEMO_PASSWORD) }

    /** Past the one-time linked-fleet welcome (an account with models) into the tabs. */
    private fun intoTabs() {
        waitFor("linked-continue")
        rule.onNodeWithTag("linked-continue").performClick()
        waitFor("tab-today")
    }

    private fun type(tag: String, text: String) = rule.onNodeWithTag(tag).performScrollTo().performTextInput(text)

    private fun next() = rule.onNodeWithTag("onboarding-next").performScrollTo().performClick()

    // J1 + J12: logged out, the app starts on the login form, its texts read through the language's table.
    @Test fun startsOnTheLoginFormInTheDeviceLanguage() {
        open()
        waitFor("login-email")
        val raw = context.assets.open("l10n.json").bufferedReader().use { it.readText() }
        assertEquals(L10n.parse(raw, Locale.getDefault().language), L10n.table)
        assertTrue(L10n.table.isNotEmpty())
        rule.onNodeWithTag("login-submit").assertTextEquals(t("Accedi"))
    }

    // J2 + J7: email and password -> the account loads -> the linked-fleet welcome once, then the tabs.
    @Test fun logsInThroughTheWelcomeIntoTheTabsAndTheWelcomeShowsOnce() {
        open()
        waitFor("login-email")
        rule.onNodeWithTag("login-email").performTextInput(AuthStub.DEMO_EMAIL)
        rule.onNodeWithTag("login-password").performTextInput(AuthStub.DEMO_PASSWORD)
        rule.onNodeWithTag("login-submit").performClick()
        intoTabs()
        assertEquals(AuthState.LoggedIn, auth.state.value)
        scenario!!.recreate()
        waitFor("today-header")
        assertTrue(rule.onAllNodesWithTag("linked-continue").fetchSemanticsNodes().isEmpty())
    }

    // J2: "Accedi" waits for both fields; a wrong password is refused with its message.
    @Test fun theLoginRefusesAWrongPassword() {
        open()
        waitFor("login-email")
        rule.onNodeWithTag("login-email").performTextInput(AuthStub.DEMO_EMAIL)
        rule.onNodeWithTag("login-submit").assertIsNotEnabled()
        rule.onNodeWithTag("login-password").performTextInput("sbagliata")
        rule.onNodeWithTag("login-submit").performClick()
        waitFor("login-error")
        rule.onNodeWithTag("login-error").assertTextEquals(t("Email o password non validi."))
        assertEquals(AuthState.LoggedOut, auth.state.value)
    }

    // J3: recovery needs an email with "@", then the service is asked and the notice shown.
    @Test fun passwordRecoveryAsksForTheEmailThenSendsTheMail() {
        open()
        waitFor("login-forgot")
        rule.onNodeWithTag("login-forgot").performClick()
        rule.onNodeWithTag("login-error").assertTextEquals(t("Scrivi la tua email, poi tocca di nuovo «Password dimenticata?»."))
        rule.onNodeWithTag("login-email").performTextInput(AuthStub.DEMO_EMAIL)
        rule.onNodeWithTag("login-forgot").performClick()
        waitFor("login-notice")
        rule.onNodeWithText(t("Se l'email è registrata, ti abbiamo scritto un link per scegliere una nuova password.")).assertExists()
    }

    // J4: "Prova la demo" runs the app on the bundled demo with its banner; leaving the demo goes back to the login.
    @Test fun theDemoShowsItsBannerAndLeavesToTheLogin() {
        open()
        waitFor("login-demo")
        rule.onNodeWithTag("login-demo").performClick()
        waitFor("demo-banner")
        intoTabs()
        rule.runOnUiThread { DemoMode.exit() }
        waitFor("login-email")
        assertTrue(rule.onAllNodesWithTag("demo-banner").fetchSemanticsNodes().isEmpty())
    }

    // J5: the five steps -> POST onboard -> automatic login -> the new account is in review.
    @Test fun signUpRunsTheWizardAndLandsInReview() {
        open()
        waitFor("login-signup")
        rule.onNodeWithTag("login-signup").performClick()
        waitFor("onb-first")
        type("onb-first", "Anna"); type("onb-last", "Ricci"); type("onb-business", "Noleggio Ricci")
        type("onb-vat", "IT01234567890"); type("onb-email", "anna@rental.test"); type("onb-password", "prova12345")
        next()
        rule.onNodeWithTag("onb-kind-scooter").performClick()
        next()
        type("onb-address", "Via degli Aranci 10, Sorrento")
        next()
        next()
        rule.onNodeWithTag("onb-terms").performScrollTo().performClick()
        next()
        waitFor("account-pending-title")
        rule.onNodeWithTag("account-pending-title").assertTextEquals(t("Account in verifica"))
        assertEquals("anna@rental.test", auth.userEmail)
    }

    // J5: a step with problems stays put and lists them; a taken email is refused by the server.
    @Test fun theWizardStopsOnProblemsAndOnATakenEmail() {
        open()
        waitFor("login-signup")
        rule.onNodeWithTag("login-signup").performClick()
        waitFor("onboarding-next")
        next()
        rule.onNodeWithTag("onboarding-problems").assertExists()
        rule.onNodeWithTag("onb-first").assertExists()
        type("onb-first", "Anna"); type("onb-last", "Ricci"); type("onb-business", "Noleggio Ricci")
        type("onb-vat", "IT01234567890"); type("onb-email", AuthStub.DEMO_EMAIL); type("onb-password", "prova12345")
        next(); rule.onNodeWithTag("onb-kind-car").performClick()
        next(); type("onb-address", "Via Roma 1")
        next(); next()
        rule.onNodeWithTag("onb-terms").performScrollTo().performClick()
        next()
        waitFor("onboarding-error")
        rule.onNodeWithTag("onboarding-error").assertTextEquals("Questa email è già registrata.")
        assertEquals(AuthState.LoggedOut, auth.state.value)
    }

    // J6 + J8: an account in review waits on its screen; "Controlla di nuovo" reloads, "Esci" logs out.
    @Test fun theReviewScreenRechecksAndLogsOut() {
        runBlocking {
            RentalAppGraph.api.onboard(OnboardingPayload(
                OnboardingPayload.AccountPart("marco@rental.test", "segreta123", "Marco", "Bianchi", null),
                OnboardingPayload.Company("Bici Bianchi", "09876543210", "Amalfi"),
                listOf("bike"), OnboardingPayload.Pickup("Piazza Duomo 1", hours = null), emptyList(), true,
            ))
            auth.login("marco@rental.test", "segreta123")
        }
        open()
        waitFor("account-pending-retry")
        rule.onNodeWithText("Bici Bianchi").assertExists()
        rule.onNodeWithTag("account-pending-retry").performClick()
        waitFor("account-pending-title")
        rule.onNodeWithTag("account-pending-logout").performClick()
        waitFor("login-email")
        assertEquals(AuthState.LoggedOut, auth.state.value)
    }

    // J8: with the server out of reach the account cannot load; the failed view offers "Esci".
    @Test fun theFailedLoadViewLogsOut() {
        logIn()
        stubs.stop()
        open()
        waitForText(t("Connessione non riuscita"))
        rule.onNodeWithText(t("Esci")).performClick()
        waitFor("login-email")
        assertEquals(AuthState.LoggedOut, auth.state.value)
    }

    // J10: six tabs, the requests badge from the notifications, the start tab; a tap switches tabs.
    @Test fun theTabsShowTheirBadgeAndStartTab() {
        DebugScreen.value = "calendar"
        open()
        waitFor("login-demo")
        rule.onNodeWithTag("login-demo").performClick()
        waitFor("calendar-close")
        Tab.entries.forEach { rule.onNodeWithTag("tab-${it.id}").assertExists() }
        // The demo's two requests that can still be answered.
        rule.waitUntil(15_000) { hasBadge("requests", 2) }
        // Each tab shows its own screen, loaded on the app's wiring.
        val shown = mapOf(
            "today" to "today-row-r-1003", "requests" to "request-r-1001", "calendar" to "calendar-close",
            "fleet" to "fleet-model-m-vespa", "messages" to "thread-th-1003", "profile" to "profile-contract-terms",
        )
        Tab.entries.forEach { tab ->
            rule.onNodeWithTag("tab-${tab.id}").performClick()
            waitFor(shown.getValue(tab.id))
        }
        // On Profile, a reload of the badges (one request answered meanwhile) keeps the unread message's badge.
        runBlocking { RentalAppGraph.api.answer("r-1001", true) }
        DataRefresh.bump()
        rule.waitUntil(15_000) { hasBadge("requests", 1) }
        assertTrue(hasBadge("messages", 1))
    }

    // J11: a push while logged in posts a notification that opens MainActivity on the pushed tab.
    @Test fun aPushPostsANotificationWhoseTapOpensItsTab() {
        logIn()
        shadowOf(context as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val service = Robolectric.buildService(RentalMessagingService::class.java).create().get()
        service.onMessageReceived(
            RemoteMessage.Builder("rental@push").addData("screen", "chat").addData("threadId", "th-1003")
                .addData("title", "Nuovo messaggio").addData("body", "Ciao").build()
        )
        val posted = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(1, posted.size)
        val tap = shadowOf(posted[0].contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertEquals("chat", tap.getStringExtra("screen"))
        assertEquals("th-1003", tap.getStringExtra("threadId"))
        assertNull(tap.getStringExtra("title"))

        open(tap)
        intoTabs()
        waitFor("chat-message-msg-3")
        assertNull(PushRouter.pending.value)
    }
}
