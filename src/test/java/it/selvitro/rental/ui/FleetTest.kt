package it.selvitro.rental.ui

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import it.selvitro.rental.RentalAppGraph
import it.selvitro.rental.data.DemoMode
import it.selvitro.rental.data.UnitStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** Work on Dispatchers.IO may be slow on a busy machine. */
private const val TIMEOUT = 15_000L

/** The Fleet tab's jobs (J21-J25) in demo mode, and the checks they rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h1600dp")
class FleetTest {
    @get:Rule(order = 0) val fresh = FreshUiDispatcher()
    // Effects run on the main thread, as in the app: under the rule's default unconfined
    // dispatcher a reply from another thread resumes there and writes the screen's state off it.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule(order = 1) val rule = createComposeRule(Dispatchers.Main)
    private val context get() = ApplicationProvider.getApplicationContext<Context>()
    private val api get() = RentalAppGraph.api

    /** What the photo picker hands back when the editor launches it. */
    private var picked: List<Uri> = emptyList()
    private val registry = object : ActivityResultRegistry() {
        override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
            dispatchResult(requestCode, picked)
        }
    }

    @Before fun enter() {
        RentalAppGraph.init(context)
        DemoMode.enter(context)
    }

    @After fun leave() = DemoMode.exit()

    /** Opens the Fleet tab the way TabsScreen does, with the signed-in account. */
    private fun open() {
        val account = runBlocking { api.account() }
        rule.setContent {
            CompositionLocalProvider(LocalActivityResultRegistryOwner provides object : ActivityResultRegistryOwner {
                override val activityResultRegistry = registry
            }) { FleetScreen(account) }
        }
        waitTag("fleet-model-m-vespa")
    }

    private fun waitTag(tag: String) = rule.waitUntil(TIMEOUT) { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
    private fun waitText(text: String) = rule.waitUntil(TIMEOUT) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /** The node tagged [tag], scrolled into the page's list first. */
    private fun node(tag: String): SemanticsNodeInteraction {
        rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasTestTag(tag))
        return rule.onNodeWithTag(tag)
    }

    private fun pick(pickerTag: String, option: String) {
        node(pickerTag).performClick()
        waitText(option)
        rule.onNodeWithText(option).performClick()
    }

    private fun openPanda() {
        open()
        rule.onNodeWithTag("fleet-model-m-panda").performClick()
        waitTag("model-save")
    }

    private fun addPlate(text: String) {
        node("plate-new").performTextInput(text)
        node("plate-add").performClick()
    }

    private fun openPrices() {
        openPanda()
        node("model-prices").performClick()
        waitTag("prices-save")
    }

    // J21
    @Test fun fleetListShowsEachModelWithItsState() {
        open()
        rule.onNodeWithText("Vespa Primavera 125").assertExists()
        rule.onNodeWithText("E-bike City").assertExists()
        assertEquals(2, rule.onAllNodesWithText("Pubblicato").fetchSemanticsNodes().size)
        rule.onNodeWithText("Bozza").assertExists()
    }

    // J22
    @Test fun newModelWithAPhotoIsCreated() {
        val png = File(context.cacheDir, "pick.png")
        png.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        picked = listOf(Uri.fromFile(png))
        open()
        node("fleet-new").performClick()
        waitTag("model-save")
        node("model-kind-car").performClick()
        node("model-name").performTextInput("Fiat 500")
        node("model-first-net").performTextInput("40")
        waitTag("model-location")
        pick("model-location", "Sorrento")
        node("model-photos-add").performClick()
        waitTag("model-photo-0")
        node("model-save").performClick()
        rule.waitUntilSaved { api.models().any { it.name == "Fiat 500" } }
        val saved = runBlocking { api.models() }.first { it.name == "Fiat 500" }
        assertEquals("car", saved.kind)
        assertEquals("sorrento", saved.locationSlug)
        assertEquals(1, saved.images.size)
        // The editor now edits the saved model: its prices are there, and a change updates it.
        waitTag("model-prices")
        node("model-name").performTextReplacement("Fiat 500 Cabrio")
        node("model-save").performClick()
        rule.waitUntilSaved { api.models().any { it.id == saved.id && it.name == "Fiat 500 Cabrio" } }
    }

    // J22: the form's own check refuses before anything is sent.
    @Test fun modelFormProblemIsShownAndNothingIsSent() {
        open()
        node("fleet-new").performClick()
        waitTag("model-save")
        node("model-name").performTextInput("X")
        node("model-save").performClick()
        node("model-error").assertExists()
        rule.onNodeWithText("Nome del modello mancante.").assertExists()
        node("model-name").performTextReplacement("Moto")
        node("model-save").performClick()
        rule.onNodeWithText("Senza netti il modello non si carica.").assertExists()
        assertEquals(3, runBlocking { api.models() }.size)
    }

    // J23
    @Test fun plateIsAddedAndItsStatusChanged() {
        openPanda()
        // An empty plate is refused with a toast, which lies over the add button: the tap after it
        // still reaches the button.
        node("plate-add").performClick()
        rule.waitForToast("Targa mancante.")
        addPlate("zz 999-aa")
        waitText("ZZ999AA")
        pick("plate-status-u-panda-2", UnitStatus.Maintenance.title)
        rule.waitUntilSaved {
            api.models().first { it.id == "m-panda" }.plates.first { it.id == "u-panda-2" }.status == UnitStatus.Maintenance
        }
    }

    // J23: a plate the fleet has already is refused with the server's reason, and stays typed.
    @Test fun takenPlateShowsItsReason() {
        openPanda()
        addPlate("GH123JK")
        rule.waitForToast("Questa targa c'è già nella tua flotta.")
        rule.onNodeWithTag("plate-new").assert(hasText("GH123JK"))
    }

    // J24
    @Test fun seasonalPricesAreSaved() {
        openPrices()
        node("season-net-3-0").performTextInput("50")
        node("prices-save").performClick()
        // Saved and still active: back to the editor.
        waitTag("model-save")
        val tiers = runBlocking { api.models() }.first { it.id == "m-panda" }.seasons.single().tiers
        assertEquals(listOf(1 to 55.0, 3 to 50.0, 7 to 48.0), tiers.map { it.minDays to it.netPerDay })
    }

    // J24: the season checks refuse, and a save that pauses the model says why and stays.
    @Test fun seasonChecksAndThePauseNote() {
        openPrices()
        node("season-add").performClick()
        node("season-name-1").performTextInput("Agosto")
        node("prices-save").performClick()
        rule.onNodeWithText("Indica almeno il netto di 1 giorno.").assertExists()
        node("season-net-1-1").performTextInput("60")
        node("prices-save").performClick()
        rule.onNodeWithText("Le stagioni «Tutto l'anno» e «Agosto» si sovrappongono.").assertExists()
        node("season-remove-1").performClick()
        node("season-net-1-0").performTextReplacement("10")
        node("prices-save").performClick()
        waitTag("prices-outcome")
        assertTrue(runBlocking { api.models() }.first { it.id == "m-panda" }.isPaused)
        rule.onNodeWithTag("model-save").assertDoesNotExist()
    }

    // J25
    @Test fun deliveryZonesAreManaged() {
        open()
        node("fleet-zones").performClick()
        waitTag("zone-z-positano")
        // Add a place with a net.
        pick("zone-new-place", "Amalfi")
        node("zone-new-net").performTextInput("30")
        node("zone-add").performClick()
        rule.waitUntilSaved { api.deliverySetup().zones.any { it.placeSlug == "amalfi" } }
        val amalfi = runBlocking { api.deliverySetup() }.zones.first { it.placeSlug == "amalfi" }
        assertEquals(30.0, amalfi.net, 0.0)
        waitTag("zone-${amalfi.id}")
        // Switch on, move to another place, remove.
        node("zone-toggle-z-massa").performClick()
        rule.waitUntilSaved { api.deliverySetup().zones.first { it.id == "z-massa" }.active }
        node("zone-move-z-positano").performClick()
        pick("zone-place-z-positano", "Vico Equense")
        rule.waitUntilSaved { api.deliverySetup().zones.first { it.id == "z-positano" }.placeSlug == "vico-equense" }
        node("zone-remove-${amalfi.id}").performClick()
        rule.waitUntilSaved { api.deliverySetup().zones.none { it.id == amalfi.id } }
        // Exclude a model from delivery, and bring another back.
        node("zone-model-m-vespa").performClick()
        node("zone-model-m-panda").performClick()
        rule.waitUntilSaved { api.deliverySetup().excludedModelIds == listOf("m-vespa") }
    }
}
