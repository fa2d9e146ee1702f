/*
 * Runs ApiClient calls in demo mode with no server, entering the demo afresh before each test and
 * exiting it after. Expectations are tied to the seed and to today's date, and refusals come back
 * as ApiError.Http with a status to assert on.
 */
package it.selvitro.rental.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import it.selvitro.rental.RentalAppGraph
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The demo jobs as the app runs them: DemoMode.enter on the bundled seed, then ApiClient answered by DemoBackend. */
@RunWith(RobolectricTestRunner::class)
class DemoApiTest {
    private val api get() = RentalAppGraph.api
    /**
     * A getter, so every read calls Dates.today() again.
     */
    private val today get() = Dates.today()

    @Before fun enter() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        RentalAppGraph.init(context)
        DemoMode.enter(context)
    }

    @After fun leave() = DemoMode.exit()

    private inline fun <reified E : Throwable> failsWith(block: () -> Unit): E {
        try { block() } catch (e: Throwable) { if (e is E) return e; throw e }
        fail("expected ${E::class.simpleName}"); throw AssertionError()
    }

    @Test fun accountFleetAndRequestsLoadAndARequestIsAnsweredOnce() = runBlocking {
        val account = api.account()
        assertEquals(AccountState.Active, account.state)
        assertEquals(listOf("m-vespa", "m-panda", "m-ebike"), account.models.map { it.id })
        // Plates in maintenance don't count as vehicles.
        assertEquals(2, api.models().first { it.id == "m-vespa" }.vehicles)

        val requests = api.requests()
        assertEquals(RequestState.Open, requests.first { it.id == "r-1001" }.state)
        // Of the seeded requests, only r-1003 is picked up today and only r-1004 is returned
        // today.
        assertEquals(listOf("r-1003"), TodayLogic.pickups(requests, today).map { it.id })
        assertEquals(listOf("r-1004"), TodayLogic.returns(requests, today).map { it.id })

        assertEquals("confirmed", api.answer("r-1001", accept = true).outcome)
        // Accepting moves r-1001 from Open to AwaitingDeposit, and answering it a second time is
        // refused with 409.
        assertEquals(RequestState.AwaitingDeposit, api.requests().first { it.id == "r-1001" }.state)
        val again = failsWith<ApiError.Http> { runBlocking { api.answer("r-1001", accept = false) } }
        assertEquals(409, again.status)
    }

    @Test fun calendarClosuresAndBlocks() = runBlocking {
        // Both ends are included, so today through today plus two gives three days.
        val days = api.calendar(today, Dates.adding(2, today))
        assertEquals(3, days.size)
        assertEquals(listOf("RN-1003"), days[0].pickups.map { it.ref })
        // Of the three Vespas one is blocked for maintenance, one rented and one out on an external rental.
        val vespa = days[0].models.first { it.modelId == "m-vespa" }
        assertEquals(3, vespa.total)
        assertEquals(0, vespa.left)

        // Closing the whole site over today reports the paid rentals it touches.
        val result = api.close(null, today, today, null)
        // The check uses containsAll, so it would still pass if more conflicts than these two were
        // reported.
        assertTrue(result.conflicts.orEmpty().map { it.ref }.containsAll(listOf("RN-1003", "RN-1004")))
        // While the site-wide closure stands, no model has any vehicle left today.
        assertTrue(api.calendar(today, today)[0].models.all { it.left == 0 })
        // The closure with no model id is the site-wide one just made, and reopening it removes it
        // from the list.
        val closure = api.closures(today, today).first { it.modelId == null }
        api.reopen(closure.id)
        assertFalse(api.closures(today, today).any { it.id == closure.id })

        api.addBlock("u-vespa-1", today, today, "Gomme")
        assertEquals(listOf("Gomme"), api.blocks("u-vespa-1").map { it.reason })
    }

    @Test fun externalRentalsWarnOfOverbookingAndSettle() = runBlocking {
        // Three Pandas from tomorrow to the day after. The first create is refused as overbooking,
        // and the same form sent with confirmOverbooking = true is saved.
        val form = ExtRentalForm.of(null, null).copy(
            modelId = "m-panda", quantity = 3, price = "90",
            pickupDay = Dates.adding(1, today), returnDay = Dates.adding(2, today),
        )
        val e = failsWith<ApiError.Overbooking> { runBlocking { api.createExtRental(form.body()) } }
        assertEquals(3, e.quantity)
        val saved = api.createExtRental(form.body(confirmOverbooking = true))
        assertEquals(3, saved.quantity)
        // take(7) keeps the year-month part of the pickup day, which is the month the listing is
        // asked for.
        assertTrue(api.extRentals(Dates.dayOf(saved.pickupAt)!!.take(7)).services.any { it.id == saved.id })
        api.settle("ext-1", "supplier")
        // Settling ext-1 a second time is refused with 422.
        val settle = failsWith<ApiError.Http> { runBlocking { api.settle("ext-1", "supplier") } }
        assertEquals(422, settle.status)
    }
}
