/*
 * The app's start: builds the wiring, loads the translations, hands a tapped push's extras to
 * PushRouter and shows RentalRoot.
 */
package it.selvitro.rental

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.material3.MaterialTheme
import it.selvitro.rental.data.L10n
import it.selvitro.rental.push.PushRouter
import it.selvitro.rental.ui.RentalRoot

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The screens pad for the system bars and the keyboard themselves (statusBarsPadding,
        // imePadding, the tab bar hidden while typing), so the window hands them every inset.
        enableEdgeToEdge()
        RentalAppGraph.init(this)
        L10n.load(this)
        openPush(intent)
        setContent { MaterialTheme { RentalRoot() } }
    }

    // singleTop: a notification tapped while the app is on top arrives here.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        openPush(intent)
    }

    /** The PushRouter keys among the extras, as RentalMessagingService put them, opened as a route. */
    private fun openPush(intent: Intent?) {
        val data = PushRouter.keys.mapNotNull { k -> intent?.getStringExtra(k)?.let { k to it } }.toMap()
        if (data.isEmpty()) return
        PushRouter.parse(data)?.let { PushRouter.open(it) }
    }
}
