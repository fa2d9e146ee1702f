/*
 * Covers two paths. One test logs in through the stubs, then has the stub forget the held token,
 * so the next call gets a 401 and the client refreshes and retries. The other test points a second
 * ApiClient at a throwaway HttpServer whose reply is swapped between calls. It checks that each
 * error body becomes its ApiError subtype and that a closed server reads as Offline.
 */
package it.selvitro.rental.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import it.selvitro.rental.RentalAppGraph
import it.selvitro.stubs.AuthStub
import it.selvitro.stubs.StubServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** ApiClient's network path, on the app's wiring (RentalAppGraph) and the stubs server at RentalConfig's address. */
@RunWith(RobolectricTestRunner::class)
class ApiClientNetworkTest {
    private val stubs = StubServer()
    /**
     * These getters read RentalAppGraph on every access, so they see what init sets in start
     * rather than whatever existed when the test object was built.
     */
    private val auth get() = RentalAppGraph.auth
    private val api get() = RentalAppGraph.api

    /**
     * The stubs go up on the fixed port before the graph is initialised, so the wiring finds them
     * at the configured address.
     */
    @Before fun start() {
        stubs.start(RentalConfig.STUB_PORT)
        RentalAppGraph.init(ApplicationProvider.getApplicationContext<Context>())
    }

    /**
     * Logout runs while the stubs are still up, so no session stays saved for the next test.
     */
    @After fun stop() {
        runBlocking { auth.logout() }
        stubs.stop()
    }

    /**
     * Returns the thrown exception when it is an E and rethrows any other. fail is a Java void
     * method, so the trailing throw gives the function an end the compiler accepts for its return
     * type E.
     */
    private inline fun <reified E : Throwable> failsWith(block: () -> Unit): E {
        try { block() } catch (e: Throwable) { if (e is E) return e; throw e }
        fail("expected ${E::class.simpleName}"); throw AssertionError()
    }

    @Test fun theSeededUserGetsTheDemoAccountAndARefusedTokenIsRefreshedOnce() = runBlocking {
        auth.login(AuthStub.DEMO_EMAIL, AuthStub.DEMO_PASSWORD)
        val account = api.account()
        assertEquals(AccountState.Active, account.state)
        assertEquals(listOf("m-vespa", "m-panda", "m-ebike"), account.models.map { it.id })

        // The server no longer knows the token the client still holds: 401, refresh, retry.
        val stale = auth.refreshIfNeeded()
        stubs.auth.forget(stale)
        assertEquals("Noleggio Demo", api.account().businessName)
        // The token after the retry differs from the forgotten one, which shows that a refresh
        // happened.
        assertNotEquals(stale, auth.refreshIfNeeded())
    }

    @Test fun errorRepliesBecomeTypedErrors() = runBlocking {
        // A canned server that gives every request the reply set last.
        val reply = AtomicReference(200 to "{}")
        // Port 0 asks for any free loopback port, and a backlog of 0 takes the system default.
        val canned = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        canned.createContext("/") { ex ->
            val (code, text) = reply.get()
            val bytes = text.encodeToByteArray()
            // The length sent is the byte count of the UTF-8 text, which differs from the
            // character count once the body holds non-ASCII characters.
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        canned.start()
        // Only the API address moves to the canned server; login still goes to the stubs through
        // the shared auth.
        val client = ApiClient(auth, RentalConfig.apiBase.toHttpUrl().newBuilder().port(canned.address.port).build().toString())
        auth.login(AuthStub.DEMO_EMAIL, AuthStub.DEMO_PASSWORD)
        try {
            reply.set(409 to """{"error":"overbooking","available":1,"quantity":3}""")
            val over = failsWith<ApiError.Overbooking> { client.account() }
            assertEquals(1 to 3, over.available to over.quantity)

            reply.set(409 to """{"error":"low_price","minNet":42.5}""")
            assertEquals(42.5, failsWith<ApiError.LowPrice> { client.account() }.minNet)
            // The same low_price reply that makes account() throw comes back from offerGara as a
            // LowPrice result.
            assertEquals(GaraOfferResult.LowPrice(42.5), client.offerGara("g-1", "m-1", 10.0, false))

            reply.set(409 to """{"error":"above_cap","maxNet":90.0,"message":"Oltre il tetto"}""")
            assertEquals(90.0, failsWith<ApiError.AboveCap> { client.account() }.maxNet)

            // Refused again after the refresh.
            reply.set(401 to """{"error":"unauthorized"}""")
            // The canned server answers the retry with 401 as well, so the error surfaces.
            failsWith<ApiError.Unauthorized> { client.account() }
        } finally {
            canned.stop(0)
        }
        // After stop(0) the port refuses connections, and the client reports that as Offline.
        failsWith<ApiError.Offline> { client.account() }
        // Ends the runBlocking block with Unit so the test method returns Unit rather than the
        // caught error, which JUnit would not accept.
        Unit
    }
}
