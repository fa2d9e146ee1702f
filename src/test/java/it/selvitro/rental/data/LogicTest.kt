/*
 * Plain JUnit with no Android runtime: each test feeds fixed values to the logic objects and
 * checks their results. Time is pinned to now, so deadlines and countdowns come out the same on
 * every run.
 */
package it.selvitro.rental.data

import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the screens rest on: calendar, gare, requests, handovers, external rentals, fleet, direct booking. */
class LogicTest {
    /**
     * Every day built here has the same date; only its models vary.
     */
    private fun day(vararg models: CalendarModelDay) = CalendarDay("2025-06-02", models.toList())
    /**
     * The id doubles as the model's name.
     */
    private fun model(id: String, total: Int, left: Int, closed: Boolean = false) = CalendarModelDay(id, id, total, left, closed)

    @Test fun calendarToneSumsTheModelsShownAndTheGridStartsOnMonday() {
        // No day data gives None. Without a filter the models are summed, so a with 2 left and b
        // with 0 gives Partial. Filtering to b gives Full, filtering to a gives Free, and
        // filtering to an id the day lacks gives None.
        assertEquals(CalendarLogic.DayTone.None, CalendarLogic.tone(null, null))
        assertEquals(CalendarLogic.DayTone.Partial, CalendarLogic.tone(day(model("a", 2, 2), model("b", 2, 0)), null))
        assertEquals(CalendarLogic.DayTone.Full, CalendarLogic.tone(day(model("a", 2, 2), model("b", 2, 0)), "b"))
        assertEquals(CalendarLogic.DayTone.Free, CalendarLogic.tone(day(model("a", 2, 2)), "a"))
        assertEquals(CalendarLogic.DayTone.Closed, CalendarLogic.tone(day(model("a", 2, 0, closed = true)), null))
        assertEquals(CalendarLogic.DayTone.None, CalendarLogic.tone(day(model("a", 2, 2)), "zz"))
        val grid = CalendarLogic.gridDays("2025-06")
        // Six weeks of seven days, starting on the Monday on or before the 1st.
        assertEquals(42, grid.size)
        assertEquals("2025-05-26", grid.first()) // 1 June 2025 is a Sunday
        assertEquals("2025-01", CalendarLogic.nextMonth("2024-12"))
        // February 2024 ends on the 29th because 2024 is a leap year.
        assertEquals("2024-02-01" to "2024-02-29", CalendarLogic.monthRange("2024-02"))
    }

    private val now = Instant.parse("2025-06-01T10:00:00Z")
    private fun card(deadline: String? = null, candidates: List<GaraCandidate> = emptyList(), maxNet: Double? = null, quantity: Int? = null) =
        GaraCard(jobId = "j1", date = "2025-06-10", responseDeadline = deadline, candidates = candidates, maxNet = maxNet, quantity = quantity)

    @Test fun gareDeadlinesCapsAndTheNetToSend() {
        val soon = card(deadline = "2025-06-01T10:05:00Z")
        assertTrue(GareLogic.isUrgent(soon, now))
        assertFalse(GareLogic.isExpired(soon, now))
        // A deadline five minutes ahead reads as mm:ss, and a deadline equal to now already counts
        // as expired.
        assertEquals("05:00", GareLogic.countdown(soon, now))
        assertTrue(GareLogic.isExpired(card(deadline = "2025-06-01T10:00:00Z"), now))
        // Beyond an hour the form is h:mm h with the seconds dropped, so 1 h 2 min 5 s reads "1:02
        // h".
        assertEquals("1:02 h", GareLogic.countdown(card(deadline = "2025-06-01T11:02:05Z"), now))

        val listed = GaraCandidate("v1", "Vespa", listNet = 130.0)
        val bare = GaraCandidate("v2", "Bici")
        // The candidate with a list net wins even when it comes second.
        assertEquals(listed, GareLogic.defaultCandidate(card(candidates = listOf(bare, listed))))
        // A list net of 130 under a cap of 120 gives 120.
        assertEquals(120.0, GareLogic.cardNet(card(candidates = listOf(listed), maxNet = 120.0))!!, 0.0)
        // The arguments are whether the list net is used, the vehicle, the typed text and an
        // optional cap. No vehicle fails first, and using the list with a candidate that has none
        // gives NoList. A list net of 130 over a cap of 120 gives ListAboveCap(120.0), while a cap
        // of exactly 130 passes.
        assertEquals(NetChoice.Error(GareInputError.NoVehicle), GareLogic.netToSend(false, null, "10"))
        assertEquals(NetChoice.Error(GareInputError.NoList), GareLogic.netToSend(true, bare, ""))
        assertEquals(NetChoice.ListAboveCap(120.0), GareLogic.netToSend(true, listed, "", 120.0))
        assertEquals(NetChoice.Ok(null), GareLogic.netToSend(true, listed, "", 130.0))
        assertEquals(NetChoice.Error(GareInputError.BadNet), GareLogic.netToSend(false, listed, "0"))
        // A comma works as the decimal mark and the net is rounded to cents, so 45,678 becomes
        // 45.68. A net of 0 is rejected, and 45.01 over a cap of 45 gives AboveCap(45.0).
        assertEquals(NetChoice.Ok(45.68), GareLogic.netToSend(false, listed, "45,678"))
        assertEquals(NetChoice.AboveCap(45.0), GareLogic.netToSend(false, listed, "45.01", 45.0))
        // A cap of zero is no cap, for the list as for a typed net.
        assertEquals(NetChoice.Ok(null), GareLogic.netToSend(true, listed, "", 0.0))
        assertEquals(NetChoice.Ok(45.0), GareLogic.netToSend(false, listed, "45", 0.0))
        assertEquals(1, GareLogic.quantity(card(quantity = 25)))

        // j1 is open until 12:00, j2's deadline at 09:00 has passed, and j3 already has a pending
        // offer, so only j1 is left to answer.
        val open = listOf(card(deadline = "2025-06-01T12:00:00Z"), card(deadline = "2025-06-01T09:00:00Z").copy(jobId = "j2"),
            card(deadline = "2025-06-01T12:00:00Z").copy(jobId = "j3"))
        val mine = listOf(MyGaraOffer(jobId = "j3", offerId = "o1", status = GaraOfferStatus.Pending))
        assertEquals(listOf("j1"), GareLogic.toAnswer(GareBoard(open, mine), now).map { it.jobId })
        // A loss reason lossText does not know gives null, and a known reason comes back as
        // written.
        assertNull(GareLogic.lossText(MyGaraOffer("j", "o", status = GaraOfferStatus.Lost, lossReason = "nuovo_motivo")))
        assertEquals("Prezzo troppo alto", GareLogic.lossText(MyGaraOffer("j", "o", status = GaraOfferStatus.Lost, lossReason = "Prezzo troppo alto")))
    }

    /**
     * By default the request is pending, unpaid and cannot be answered, with pickup at 08:00 UTC
     * on 2 June.
     */
    private fun request(paid: Boolean = false, canAnswer: Boolean = false, status: String? = "pending", confirmedAt: String? = null,
                        declinedAt: String? = null, pickupAt: String? = "2025-06-02T08:00:00Z") =
        RentalRequest(id = "r", ref = "R", status = status, paid = paid, canAnswer = canAnswer, confirmedAt = confirmedAt,
            declinedAt = declinedAt, pickupAt = pickupAt)

    @Test fun requestStatesFiltersAndCheckIn() {
        // Paid wins over canAnswer, and paid with status refunded is Closed. Otherwise canAnswer
        // gives Open, declinedAt gives Escalated and confirmedAt gives AwaitingDeposit.
        assertEquals(RequestState.Confirmed, request(paid = true, canAnswer = true).state)
        assertEquals(RequestState.Closed, request(paid = true, status = "refunded").state)
        assertEquals(RequestState.Open, request(canAnswer = true).state)
        assertEquals(RequestState.Escalated, request(declinedAt = "x").state)
        assertEquals(RequestState.AwaitingDeposit, request(confirmedAt = "x").state)
        val all = listOf(request(canAnswer = true), request(confirmedAt = "x"), request(declinedAt = "x"))
        assertEquals(1, RequestsLogic.filter(all, RequestFilter.Open).size)
        // 1 h 30 min 59 s reads "01:30" with the seconds dropped, and a deadline already past
        // reads "00:00".
        assertEquals("01:30", RequestsLogic.countdown("2025-06-01T11:30:59Z", now))
        assertEquals("00:00", RequestsLogic.countdown("2025-06-01T09:00:00Z", now))
        // Without a timed pickup the plain dates give the days, as the period line shows them.
        assertEquals("3 giorni", RequestsLogic.durationLabel(request(pickupAt = null).copy(dateStart = "2025-06-02", dateEnd = "2025-06-05")))

        // Check-in opens the day before pickup (Rome days) for confirmed requests only.
        assertTrue(HandoverLogic.canCheckIn(request(paid = true), "2025-06-01"))
        // Two days before pickup is too early. A request that is only confirmed, not paid, cannot
        // check in even on the pickup day.
        assertFalse(HandoverLogic.canCheckIn(request(paid = true), "2025-05-31"))
        assertFalse(HandoverLogic.canCheckIn(request(confirmedAt = "x"), "2025-06-02"))
    }

    @Test fun handoverDamagesPhotosAndKm() {
        // A blank note or zero photos blocks adding a damage.
        assertFalse(HandoverLogic.canAddDamage("  ", 1))
        assertFalse(HandoverLogic.canAddDamage("Graffio", 0))
        assertTrue(HandoverLogic.canAddDamage("Graffio", 4))
        // A check-out reading below check-in gives null instead of a negative distance, while 100
        // to 120 gives 20.
        assertEquals(null, HandoverLogic.kmDriven(Handover("a", "check_in", km = 100), Handover("b", "check_out", km = 90)))
        assertEquals(20, HandoverLogic.kmDriven(Handover("a", "check_in", km = 100), Handover("b", "check_out", km = 120)))
        val server = listOf(Damage(id = "d1", note = "x", photos = listOf("p", "p", "p")), Damage(id = "d2", note = "y", photos = List(4) { "p" }))
        // d1 has 3 photos on the server and 2 pending, d2 has 4 and 1 pending, and "gone" is not
        // on the server. Only d1 keeps a pending photo, its first one.
        val pending = HandoverLogic.pendingPhotos(listOf("d1" to listOf(1, 2), "d2" to listOf(3), "gone" to listOf(4)), server)
        assertEquals(mapOf("d1" to listOf(1)), pending)
        assertEquals("3/8", HandoverLogic.fuelLabel(3))
    }

    @Test fun externalRentalFormsFleetAndDirectBooking() {
        // The typed 10:30 comes back two hours earlier in UTC for this June date, and an hour of
        // 25 gives null.
        assertEquals("2025-06-01T08:30:00Z", ExtLogic.iso("2025-06-01", "10:30"))
        assertNull(ExtLogic.iso("2025-06-01", "25:00"))
        assertEquals("2025-01", ExtLogic.shiftMonth("2024-12", 1))
        // Month shifts roll over into the next year, and text that is not a month comes back
        // unchanged.
        assertEquals("bad", ExtLogic.shiftMonth("bad", 1))
        // When the booking is by a colleague, the body drops the model id and carries the
        // colleague as externalOperatorId. It also turns a blank label into null and makes the
        // quantity of 80 into 50.
        val form = ExtRentalForm.of(null, "m1").copy(byColleague = true, colleagueId = "c1", vehicleLabel = "  ", price = "70", quantity = 80)
        val body = form.body()
        assertEquals(null, body.modelId)
        assertEquals("c1", body.externalOperatorId)
        assertEquals(null, body.vehicleLabel)
        assertEquals(50, body.quantity)

        val seasons = listOf(
            Season(name = "Estate", dateFrom = "2025-06-01", dateTo = "2025-08-31", tiers = listOf(RateTier(3, 30.0), RateTier(1, 40.0))),
            Season(name = "Autunno", dateFrom = "2025-09-01", dateTo = "2025-10-31", tiers = listOf(RateTier(1, 30.0))),
        )
        // A July day inside Estate gives 40 from its tiers. A December day after both seasons
        // gives Autunno's 30, and a January day before both gives Estate's 40.
        assertEquals(40.0, FleetLogic.netFrom(seasons, "2025-07-01")!!, 0.0)
        assertEquals(30.0, FleetLogic.netFrom(seasons, "2025-12-01")!!, 0.0)
        assertEquals(40.0, FleetLogic.netFrom(seasons, "2025-01-01")!!, 0.0)
        // Spaces, dashes and dots are removed and letters are uppercased.
        assertEquals("AB123CD", FleetLogic.normalizePlate(" ab-123.cd "))
        // The nets come back as text without a trailing .0.
        assertEquals(SeasonForm.of(seasons[0]).nets, mapOf(3 to "30", 1 to "40"))
        assertEquals("Ogni stagione vuole un nome.", SeasonForm(name = " ", from = "2025-01-01", to = "2025-01-02").problem(false))
        // Summer ends on 31 August and autumn starts on 1 September, so no overlap is reported.
        assertNull(SeasonForm.overlap(seasons.map { SeasonForm.of(it) }))

        // A 503, or a 409 with not_ready, counts as not ready, while being offline does not.
        assertTrue(DirectOptInLogic.isNotReady(ApiError.Http(503, null, null)))
        assertTrue(DirectOptInLogic.isNotReady(ApiError.Http(409, "not_ready", null)))
        assertFalse(DirectOptInLogic.isNotReady(ApiError.Offline()))
        // The reminder shows for false when it has not been seen yet, and never for null.
        assertTrue(DirectOptInLogic.showReminder(false, seen = false))
        assertFalse(DirectOptInLogic.showReminder(null, seen = false))
    }
}
