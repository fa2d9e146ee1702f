/*
 * Drives the Profile screen through its settings, contract terms, logout and account deletion,
 * each test composing `ProfileScreen` alone under a Compose rule. Every test starts in demo mode
 * on the app graph. Tests that need real HTTP leave the demo and serve the stubs port for the
 * length of the test. `withStubs` uses `StubServer`. `withCannedApi` uses an in-process
 * `HttpServer` whose replies the test rewrites between steps. The `FreshUiDispatcher` rule (order
 * 0) wraps the Compose rule (order 1), so the shared UI dispatcher is reset before the test's
 * composition starts.
 */
package it.selvitro.rental.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.unit.sp
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import it.selvitro.core.auth.AuthResult
import it.selvitro.core.auth.AuthState
import it.selvitro.rental.RentalAppGraph
import it.selvitro.rental.data.Account
import it.selvitro.rental.data.AccountState
import it.selvitro.rental.data.DemoBackend
import it.selvitro.rental.data.DemoMode
import it.selvitro.rental.data.RentalConfig
import it.selvitro.rental.push.RentalPush
import it.selvitro.stubs.AuthStub
import it.selvitro.stubs.RentalApiStub
import it.selvitro.stubs.StubServer
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J29 Profile, J8 log out / leave the demo from Profile, J9 delete the account. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2600dp")
class ProfileTest {
    /**
     * Order 0 makes this rule the outer one, so its reset runs before the Compose rule sets up.
     */
    @get:Rule(order = 0) val fresh = FreshUiDispatcher()
    // Effects resume on the test thread, as on the app's main thread, not on the thread that
    // answered.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val rule = createComposeRule(StandardTestDispatcher())
    // Generous: the machine is shared with other builds.
    private val timeout = 30_000L
    /**
     * These getters are read on every use, so each call sees whatever `RentalAppGraph` holds at
     * that moment, including after `init` in `enter` or a `DemoMode` switch inside a test.
     */
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private val api get() = RentalAppGraph.api
    private val auth get() = RentalAppGraph.auth

    /**
     * `init` must come before `DemoMode.enter`; every test begins in the demo, and the helpers for
     * server tests leave it again.
     */
    @Before fun enter() {
        RentalAppGraph.init(context)
        DemoMode.enter(context)
    }

    /**
     * Leaves the demo before logging out, so the logout runs on the normal auth path whether or
     * not the test already left the demo.
     */
    @After fun leave() {
        DemoMode.exit()
        runBlocking { auth.logout() }
    }

    /** The one spot where the tests open a screen. */
    private fun open(screen: @Composable () -> Unit) = rule.setContent(screen)

    /**
     * The default argument is evaluated on each call, so the account is fetched from the current
     * `api` before anything is composed; canned-API tests pass an `Account` instead.
     */
    private fun openProfile(account: Account = runBlocking { api.account() }) = open { ProfileScreen(account) }

    /**
     * `onAllNodes` returns an empty list rather than failing when nothing matches, so this keeps
     * polling until a node with the tag appears or 30 s pass.
     */
    private fun waitFor(tag: String) = rule.waitUntil(timeout) {
        rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitForText(text: String) = rule.waitUntil(timeout) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * Checks at once, without waiting; it is used only after a wait or a click has already settled
     * the screen.
     */
    private fun gone(tag: String) = rule.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isEmpty()

    @Test fun accountLinesDirectBookingWithItsConfirmationAndTheThreshold() {
        openProfile()
        waitFor("direct-state-off")
        rule.onNodeWithText("Noleggio Demo").assertExists()
        rule.onNodeWithText("Giulia Esposito").assertExists()
        rule.onNodeWithText("SelviTro Rental 1.0.7").assertExists()
        // The page title is drawn as the other tabs' titles.
        val title = mutableListOf<TextLayoutResult>()
        // The action hands the measured layout to the lambda, which collects it in `title`;
        // `single()` then also checks that exactly one layout came back.
        rule.onNodeWithText("Profilo").performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(title) }
        assertEquals(30.sp, title.single().layoutInput.style.fontSize)
        assertTrue(gone("direct-threshold"))

        // Switching on asks first; cancelling sends nothing.
        rule.onNodeWithTag("direct-toggle").performClick()
        // Cancelling the confirmation must leave the state off; the second toggle tap then goes
        // through the confirm button.
        rule.onNodeWithText("Annulla").performClick()
        rule.onNodeWithTag("direct-state-off").assertExists()
        rule.onNodeWithTag("direct-toggle").performClick()
        rule.onNodeWithTag("direct-confirm").performClick()
        waitFor("direct-state-on")
        // Checks the backend's own answer, not only the screen, so the switch is known to have
        // reached the data layer.
        rule.waitUntilSaved(timeout) { api.directBooking().rental }

        // The seed's 0 hours shows as "Nessuna"; a pick is saved at once.
        waitFor("direct-threshold")
        rule.onNodeWithTag("direct-threshold").assertTextContains("Nessuna", substring = true)
        rule.onNodeWithTag("direct-threshold").performClick()
        rule.onNodeWithText("2 giorni").performClick()
        // The "2 giorni" choice is stored in hours: 2 × 24 = 48.
        rule.waitUntilSaved(timeout) { api.settings().autoAcceptHours == 48 }

        // Switching off needs no confirmation.
        rule.onNodeWithTag("direct-toggle").performClick()
        waitFor("direct-state-off")
        // Read once with no wait, because the screen's off state was already awaited just above.
        assertFalse(runBlocking { api.directBooking() }.rental)

        // In the demo the page offers leaving it instead of logging out.
        assertTrue(gone("profile-logout"))
        // Once the click has settled, the demo is already exited, so `isActive` is read without
        // waiting.
        rule.onNodeWithTag("profile-exit-demo").performClick()
        assertFalse(DemoMode.isActive)
    }

    @Test fun contractTermsAreShownAndSaved() {
        openProfile()
        rule.onNodeWithTag("profile-contract-terms").performClick()
        waitFor("terms-securityDeposit")
        // The seeded deposit is 200; it is cleared and retyped as "250,5", which the save turns
        // into 250.5 (comma as decimal separator).
        rule.onNodeWithTag("terms-securityDeposit").assertTextContains("200")
        rule.onNodeWithTag("terms-fuelPolicy").assertTextContains("Stesso livello", substring = true)
        rule.onNodeWithTag("terms-securityDeposit").performTextClearance()
        rule.onNodeWithTag("terms-securityDeposit").performTextInput("250,5")
        rule.onNodeWithTag("terms-save").performClick()
        waitFor("terms-message")
        rule.onNodeWithTag("terms-message").assertTextContains("Condizioni salvate: valgono per i prossimi contratti.")
        // `!!` fails the test if the backend returns no terms after a save.
        val terms = runBlocking { api.contractTerms() }.terms!!
        assertEquals(250.5, terms.securityDeposit)
        // The other terms go back as they came.
        assertEquals(150, terms.kmIncludedPerDay)
        assertEquals("same_level", terms.fuelPolicy)
        assertEquals("Casco incluso per gli scooter.", terms.extraText)
    }

    /**
     * The token is remembered before the screen opens; logging out must both end the auth session
     * and clear it.
     */
    @Test fun loggingOutEndsTheSessionAndRemovesThePushToken() = withStubs {
        RentalPush.remember("push-token-1")
        openProfile()
        waitFor("direct-state-off")
        // Out of the demo, the page offers logout instead of leaving the demo.
        assertTrue(gone("profile-exit-demo"))
        rule.onNodeWithTag("profile-logout").performClick()
        rule.waitUntil(timeout) { auth.state.value == AuthState.LoggedOut }
        // `lastToken` is private, so it is read through reflection; the wait passes once logout
        // has set it to null.
        val lastToken = RentalPush::class.java.getDeclaredField("lastToken").apply { isAccessible = true }
        rule.waitUntil(timeout) { lastToken.get(RentalPush) == null }
    }

    @Test fun deletingTheAccountChecksItsPasswordThenEndsIt() = withStubs {
        openProfile()
        rule.onNodeWithTag("account-delete").performClick()
        // No password, no request.
        rule.onNodeWithText("Invia richiesta").assertIsNotEnabled()
        // A wrong password is refused and the account stays.
        rule.onNodeWithTag("account-delete-password").performTextInput("noleggio2024")
        // Any typed text enables the button; the server decides whether the password is right.
        rule.onNodeWithText("Invia richiesta").assertIsEnabled().performClick()
        waitFor("account-delete-error")
        rule.onNodeWithTag("account-delete-error").assertTextContains("Password non corretta.")
        // A refused deletion leaves the account as it was.
        assertEquals("Noleggio Demo", runBlocking { api.account() }.businessName)

        // Replaces the wrong text rather than appending to it, so the field holds only the seeded
        // password.
        rule.onNodeWithTag("account-delete-password").performTextReplacement(AuthStub.DEMO_PASSWORD)
        rule.onNodeWithText("Invia richiesta").performClick()
        waitFor("account-delete-requested")
        rule.onNodeWithTag("account-delete-requested").assert(hasAnyDescendant(hasText("Account eliminato. Grazie di aver usato SelviTro.")))
        assertEquals(AuthState.LoggedOut, auth.state.value)
        // The deleted account can no longer sign in with the same credentials.
        assertEquals(AuthResult.Failure("Email o password non validi."), runBlocking { auth.signIn(AuthStub.DEMO_EMAIL, AuthStub.DEMO_PASSWORD) })
    }

    @Test fun directSaleStaysLockedBeforeFourteenDaysOfCalendar() {
        // Reads the bundled seed so that a single field can be changed before the demo is entered
        // again.
        val seed = context.assets.open("demo/demo-data.json").bufferedReader().use { it.readText() }
        // Enters the demo a second time, on a backend built from the edited seed, replacing the
        // one started in `enter`. The calendar start moves from "@day-40" to "@day-3", short of
        // the fourteen days in the test's name.
        DemoMode.enter(DemoBackend(seed.replace("\"calendarSince\": \"@day-40\"", "\"calendarSince\": \"@day-3\""), "file:///android_asset/demo/", null))
        openProfile()
        waitFor("direct-locked")
        waitFor("direct-state-off")
        waitForText("Calendario tenuto in app dal")
        rule.onNodeWithTag("direct-toggle").assertIsNotEnabled()
        assertTrue(gone("direct-threshold"))
    }

    /**
     * Only the keys set here are answered; any other request gets a 404.
     */
    @Test fun aRefusedOptInRollsBackAndNotReadyLocksIt() = withCannedApi { replies ->
        replies["GET settings"] = 200 to """{"autoAcceptHours":24,"directBookingEnabled":false}"""
        replies["GET settings/direct-booking"] = 200 to """{"enabled":{"rental":false}}"""
        replies["PATCH settings/direct-booking"] = 409 to """{"error":"refused","message":"Profilo incompleto."}"""
        // The account is passed in directly because the canned API sets no reply for fetching it.
        openProfile(Account(AccountState.Active))
        waitFor("direct-state-off")
        rule.onNodeWithTag("direct-toggle").performClick()
        rule.onNodeWithTag("direct-confirm").performClick()
        // A 409 with a message shows that message as a toast, and the switch rolls back to off
        // with the toggle still usable.
        rule.waitForToast("Profilo incompleto.")
        rule.onNodeWithTag("direct-state-off").assertExists()
        rule.onNodeWithTag("direct-toggle").assertIsEnabled()

        // The map is rewritten while the server runs; the next PATCH gets 503 `not_ready`, which
        // locks the toggle.
        replies["PATCH settings/direct-booking"] = 503 to """{"error":"not_ready"}"""
        rule.onNodeWithTag("direct-toggle").performClick()
        rule.onNodeWithTag("direct-confirm").performClick()
        waitFor("direct-not-ready")
        rule.onNodeWithTag("direct-toggle").assertIsNotEnabled()
    }

    /**
     * The password typed is irrelevant here; only the canned reply decides the outcome.
     */
    @Test fun refusedDeletionsShowTheirReasonAndKeepTheSession() = withCannedApi { replies ->
        openProfile(Account(AccountState.Active))
        rule.onNodeWithTag("account-delete").performClick()
        rule.onNodeWithTag("account-delete-password").performTextInput("sbagliata")
        // The reply is set before the click that sends the request, so this request gets the first
        // refusal.
        replies["POST account/delete"] = 409 to """{"error":"has_upcoming_bookings"}"""
        rule.onNodeWithText("Invia richiesta").performClick()
        waitForText("Hai richieste o noleggi ancora aperti.")

        // A `deletion_requested` refusal shows the requested view and disables the button, and the
        // session stays logged in.
        replies["POST account/delete"] = 409 to """{"error":"deletion_requested"}"""
        rule.onNodeWithText("Invia richiesta").performClick()
        waitFor("account-delete-requested")
        rule.onNodeWithTag("account-delete-requested").assert(hasAnyDescendant(hasText("Richiesta inviata. Finché restano richieste o noleggi in corso tratteniamo il mezzo.")))
        rule.onNodeWithText("Invia richiesta").assertIsNotEnabled()
        assertEquals(AuthState.LoggedIn, auth.state.value)
    }

    /** The stubs server, logged in as its seeded user, out of the demo. */
    private fun withStubs(block: () -> Unit) {
        // Leaves the demo so that `api` and `auth` go over the network to the stubs port.
        DemoMode.exit()
        val stubs = StubServer()
        // Another test may still hold the port, so binding retries through `onStubPort`.
        onStubPort { stubs.start(RentalConfig.STUB_PORT) }
        try {
            // Logs in as the seeded user before the body runs, so the screen loads a live account.
            runBlocking { auth.login(AuthStub.DEMO_EMAIL, AuthStub.DEMO_PASSWORD) }
            block()
        } finally {
            // Stopping in `finally` frees the port even when the test fails, so the next test can
            // bind it.
            stubs.stop()
        }
    }

    /** The other helpers' tests share the stubs port: waits up to a minute for it. */
    private fun <T> onStubPort(bind: () -> T): T {
        // Up to 60 tries, one second apart. A `BindException` is swallowed and retried; any other
        // exception ends the loop at once.
        repeat(60) { try { return bind() } catch (_: BindException) { Thread.sleep(1_000) } }
        // A 61st try, outside the catch, lets its `BindException` fail the test after about a
        // minute.
        return bind()
    }

    /**
     * The real sign-in stand-in with a canned rental API on the stubs port: "METHOD path" to the
     * status and body it answers (404 for the rest). Logged in as the seeded user, out of the demo.
     */
    private fun withCannedApi(block: (MutableMap<String, Pair<Int, String>>) -> Unit) {
        DemoMode.exit()
        // A concurrent map, because the server thread reads replies while the test thread rewrites
        // them mid-test.
        val replies = ConcurrentHashMap<String, Pair<Int, String>>()
        // Binds only the loopback address on the stubs port; creating the server is what can throw
        // `BindException`, so that is the step retried.
        val server = onStubPort { HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), RentalConfig.STUB_PORT), 0) }
        val stand = AuthStub()
        // `AuthStub` answers the auth path so that the login below succeeds; `use` closes each
        // exchange after handling.
        server.createContext(RentalConfig.AUTH_PATH) { ex -> ex.use { stand.handle(it) } }
        server.createContext(RentalApiStub.API_PATH) { ex ->
            ex.use {
                // The key is the method plus the path with the API prefix removed, so a GET on the
                // API path followed by "settings" looks up "GET settings".
                val key = ex.requestMethod + " " + ex.requestURI.path.removePrefix(RentalApiStub.API_PATH)
                // Any key the test has not set gets a 404 with a `not_found` error body.
                val (code, text) = replies[key] ?: (404 to """{"error":"not_found"}""")
                // The length header must match the bytes written: the body is encoded to bytes
                // first, because accented Italian text takes more bytes than characters.
                val bytes = text.encodeToByteArray()
                ex.sendResponseHeaders(code, bytes.size.toLong())
                ex.responseBody.write(bytes)
            }
        }
        // Started only after both contexts are registered.
        server.start()
        try {
            runBlocking { auth.login(AuthStub.DEMO_EMAIL, AuthStub.DEMO_PASSWORD) }
            block(replies)
        } finally {
            // A zero delay stops the server at once, freeing the port for the next test.
            server.stop(0)
        }
    }
}
