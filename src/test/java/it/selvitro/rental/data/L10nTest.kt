/*
 * Checks that parse keeps only the requested language's object as a key-to-text map and that t
 * falls back to the key itself. L10n.table is shared state, so reset empties it after each test.
 */
package it.selvitro.rental.data

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class L10nTest {
    @After fun reset() { L10n.table = emptyMap() }

    @Test fun parseKeepsOnlyTheLanguageSectionAndAMissingKeyReadsAsItself() {
        val raw = """{"en":{"Sì":"Yes"},"de":"not an object"}"""
        assertEquals(mapOf("Sì" to "Yes"), L10n.parse(raw, "en"))
        // The de section is a string, not an object, so parse gives an empty map.
        assertTrue(L10n.parse(raw, "de").isEmpty())
        // A key the table lacks reads as itself.
        L10n.table = L10n.parse(raw, "en")
        assertEquals("Yes", t("Sì"))
        assertEquals("Chiave senza traduzione", t("Chiave senza traduzione"))
    }
}
