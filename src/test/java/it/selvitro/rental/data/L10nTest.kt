package it.selvitro.rental.data

import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class L10nTest {
    @After fun reset() { L10n.table = emptyMap() }

    @Test fun loadsTheBundledTableForTheLanguageAndFallsBackToTheKey() {
        L10n.load(ApplicationProvider.getApplicationContext(), "en")
        assertEquals("Log in", t("Accedi"))
        assertEquals("Forgot password?", tf("%@", t("Password dimenticata?")))
        assertEquals("Chiave senza traduzione", t("Chiave senza traduzione"))
        L10n.load(ApplicationProvider.getApplicationContext(), "xx")
        assertEquals("Accedi", t("Accedi"))
    }

    @Test fun parseKeepsOnlyTheLanguageSection() {
        val raw = """{"en":{"Sì":"Yes"},"de":"not an object"}"""
        assertEquals(mapOf("Sì" to "Yes"), L10n.parse(raw, "en"))
        assertTrue(L10n.parse(raw, "de").isEmpty())
    }
}
