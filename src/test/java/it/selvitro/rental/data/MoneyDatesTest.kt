/*
 * Checks the Money and Dates helpers against fixed inputs. It covers reading amounts typed with a
 * comma or a dot, and formatting them for fields and in euros. It also covers finding calendar
 * days in the Rome time zone, month and day arithmetic, and counting rental days.
 */
package it.selvitro.rental.data

import java.time.Instant
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MoneyDatesTest {
    @Test fun moneyReadsCommaOrDotAndRejectsNonNumbers() {
        assertEquals(35.5, Money.parse(" 35,50 ")!!, 0.0)
        assertEquals(44.0, Money.parse("44")!!, 0.0)
        assertNull(Money.parse("NaN"))
        // 1e999 overflows a double to infinity, and like NaN it must come back null.
        assertNull(Money.parse("1e999"))
        assertNull(Money.parse("dieci"))
        assertEquals("84", Money.field(84.0))
        assertEquals("84.5", Money.field(84.5))
        assertEquals("", Money.field(null))
    }

    @Test fun moneyShowsDecimalsOnlyForFractions() {
        val before = Locale.getDefault()
        // The Italian locale gives the grouping dot and decimal comma expected below, and the
        // finally block restores the previous default for other tests.
        Locale.setDefault(Locale.ITALY)
        try {
            assertEquals("\u20ac 84", Money.euro(84.0))
            assertEquals("\u20ac 1.234,50", Money.euro(1234.5))
        } finally {
            Locale.setDefault(before)
        }
    }

    @Test fun daysAreJudgedInRomeAndBadKeysComeBackUnchanged() {
        // 23:30 UTC on 31 March is already 1 April in Rome (UTC+2).
        assertEquals("2025-04-01", Dates.today(Instant.parse("2025-03-31T23:30:00Z")))
        // 2024 is a leap year, so one month after 31 January lands on 29 February.
        assertEquals("2024-02-29", Dates.addingMonths(1, "2024-01-31"))
        assertEquals("2025-01-01", Dates.adding(1, "2024-12-31"))
        assertEquals("bad", Dates.adding(1, "bad"))
        assertEquals("2025-04-01", Dates.dayOf("2025-03-31T23:30:00Z"))
        assertNull(Dates.dayOf("yesterday"))
    }

    @Test fun rentalDaysRoundUpWholeDaysWithAMinimumOfOne() {
        // Two days and one hour round up to 3, while exactly 48 hours stays 2.
        assertEquals(3, Dates.rentalDays("2025-06-01T10:00:00+02:00", "2025-06-03T11:00:00+02:00"))
        assertEquals(2, Dates.rentalDays("2025-06-01T10:00:00+02:00", "2025-06-03T10:00:00+02:00"))
        // A return before the pickup, or a null pickup, still counts as one day.
        assertEquals(1, Dates.rentalDays("2025-06-03T10:00:00+02:00", "2025-06-01T10:00:00+02:00"))
        assertEquals(1, Dates.rentalDays(null, "2025-06-01T10:00:00+02:00"))
        // Across the autumn clock change: 25 real hours, but 24 on the wall clock, make one day.
        assertEquals(1, Dates.rentalDays("2025-10-25T10:00:00+02:00", "2025-10-26T10:00:00+01:00"))
    }
}
