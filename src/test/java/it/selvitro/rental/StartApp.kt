/*
 * The README's start command. Robolectric is the app's host here: this starts the stubs server,
 * launches MainActivity as the app's start, lets the screen load, then prints the screen's text
 * and writes a PNG of it to target/screen.png. Its name fits none of surefire's test patterns, so
 * only -Dtest=StartApp runs it:
 *   mvn -B -q test -Dtest=StartApp [-Ddemo=true | -Demail=<email> -Dpassword=<password>] [-Dscreen=<DebugScreen value>]
 */
package it.selvitro.rental

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import it.selvitro.rental.data.DemoMode
import it.selvitro.rental.data.RentalConfig
import it.selvitro.stubs.StubServer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        val stubs = StubServer()
        stubs.start(RentalConfig.STUB_PORT)
        try {
            val context = ApplicationProvider.getApplicationContext<Context>()
            RentalAppGraph.init(context)
            System.getProperty("email")?.let { runBlocking { RentalAppGraph.auth.login(it, System.getProperty("password").orEmpty()) } }
            if (System.getProperty("demo") == "true") DemoMode.enter(context)
            DebugScreen.value = System.getProperty("screen")?.ifEmpty { null }
            val scenario = ActivityScenario.launch(MainActivity::class.java)
            // The screens load on background threads: give them time, letting the main thread run.
            repeat(40) { rule.waitForIdle(); Thread.sleep(100) }
            println("---- screen text ----")
            rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach { printText(it) }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                val file = File("target/screen.png")
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("---- picture: ${file.absolutePath} ----")
            }
            scenario.close()
        } finally {
            stubs.stop()
        }
    }

    /** The texts of the node and its children, in screen order, one per line. */
    private fun printText(node: SemanticsNode) {
        val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.ifEmpty { null })
        texts.forEach { println(it) }
        node.children.forEach { printText(it) }
    }
}
