/*
 * Drives GoTrueAuthStore against a StubServer on a free port, with Robolectric supplying the
 * application Context. A fresh store built on the same Context stands in for an app restart, so
 * the tests can check what a login leaves saved. A session survives until logout, a near-expiry
 * token gets refreshed, and a refresh token that was already used ends the session for every later
 * store. signIn reports failures as messages instead of throwing.
 */
package it.selvitro.core.auth

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import it.selvitro.rental.data.RentalConfig
import it.selvitro.stubs.AuthStub
import it.selvitro.stubs.StubServer
import kotlinx.coroutines.runBlocking
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GoTrueAuthStoreTest {
    private val server = StubServer()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private lateinit var base: String

    /**
     * start(0) lets the system pick the port and returns it, and only the port of the configured
     * address is replaced.
     */
    @Before fun start() {
        // RentalConfig's address of this machine, on a free port.
        val port = server.start(0)
        base = RentalConfig.gotrueBase.toHttpUrl().newBuilder().port(port).build().toString()
    }

    @After fun stop() = server.stop()

    private fun store() = GoTrueAuthStore(context, base)

    @Test fun loginSurvivesARestartUntilLogout() = runBlocking {
        val store = store()
        // With nobody logged in yet, refreshIfNeeded throws rather than returning a token.
        assertThrows(AuthException.NotAuthenticated::class.java) { runBlocking { store.refreshIfNeeded() } }
        assertThrows(AuthException.InvalidCredentials::class.java) {
            runBlocking { store.login(AuthStub.DEMO_EMAIL, "wrong") }
        }
        assertEquals(AuthState.LoggedOut, store.state.value)

        // The email is typed in a different letter case, and afterwards userEmail holds
        // AuthStub.DEMO_EMAIL as the stub stores it.
        val session = store.login("Demo@Rental.test", AuthStub.DEMO_PASSWORD)
        assertEquals(AuthState.LoggedIn, store.state.value)
        assertEquals(AuthStub.DEMO_EMAIL, store.userEmail)

        val restarted = store()
        assertEquals(AuthState.LoggedIn, restarted.state.value)
        assertEquals(AuthStub.DEMO_EMAIL, restarted.userEmail)
        // Far from expiry, the saved token is used as it is.
        assertEquals(session.accessToken, restarted.refreshIfNeeded())

        restarted.logout()
        assertEquals(AuthState.LoggedOut, restarted.state.value)
        assertNull(restarted.userEmail)
        // A store built after logout finds nothing saved either.
        assertEquals(AuthState.LoggedOut, store().state.value)
    }

    @Test fun aTokenNearExpiryIsRefreshedAndAUsedRefreshTokenEndsTheSession() = runBlocking {
        // A lifetime of 30 makes the token count as near expiry right after login, so
        // refreshIfNeeded refreshes instead of returning the saved token.
        server.auth.expiresIn = 30
        val store = store()
        val first = store.login(AuthStub.DEMO_EMAIL, AuthStub.DEMO_PASSWORD)
        // Built before the refresh, so it still holds the first refresh token.
        val stale = store()

        val fresh = store.refreshIfNeeded()
        assertNotEquals(first.accessToken, fresh)

        // The stale store sends the refresh token the stub has already consumed. It ends up logged
        // out, and so does every store built afterwards, even though the other store refreshed
        // successfully.
        assertThrows(AuthException.SessionExpired::class.java) { runBlocking { stale.refresh() } }
        assertEquals(AuthState.LoggedOut, stale.state.value)
        assertEquals(AuthState.LoggedOut, store().state.value)
    }

    @Test fun signInTurnsFailuresIntoMessages() = runBlocking {
        val wrong = store().signIn(AuthStub.DEMO_EMAIL, "wrong")
        assertEquals(AuthResult.Failure("Email o password non validi."), wrong)
        // With the server down the request cannot connect, and signIn turns that into the
        // no-connection message.
        server.stop()
        assertEquals(AuthResult.Failure("Nessuna connessione a internet."), store().signIn(AuthStub.DEMO_EMAIL, "x"))
    }
}
