/*
 * Global demo-mode switch paired with the in-process DemoBackend. Entering either loads bundled
 * JSON from assets or takes a prepared backend, then bumps DataRefresh so data reloads from it;
 * exiting clears both and bumps again.
 */
package it.selvitro.rental.data

import android.content.Context
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Modalità demo: l'app gira sui dati mock forniti da [DemoBackend].
 */
object DemoMode {

    /** Email dell'account mock della demo. */
    const val EMAIL = "demo@example.com"

    private val _active = MutableStateFlow(false)
    val active: StateFlow<Boolean> = _active.asStateFlow()

    /** Backend in-process della demo; non-null proprio quando [active] è `true`. */
    @Volatile
    var backend: DemoBackend? = null
        private set

    val isActive: Boolean get() = _active.value

    /** Entra in demo caricando i dati bundlati in `assets/demo/`. */
    fun enter(context: Context) {
        // The asset is read on the calling thread, and a missing file makes open throw.
        val json = context.assets.open("demo/demo-data.json")
            .bufferedReader(Charsets.UTF_8).use { it.readText() }
        enter(DemoBackend(
            seed = json,
            imageBase = "file:///android_asset/demo/",
            mediaDir = File(context.cacheDir, "demo-media"),
        ))
    }

    /** Entra in demo con un backend già costruito. */
    fun enter(backend: DemoBackend) {
        // The backend is set before the flag, so observers seeing active true find a backend.
        this.backend = backend
        _active.value = true
        DataRefresh.bump() // fa ricaricare i dati dalla sorgente demo
    }

    /** Esce dalla demo e fa ricaricare i dati. */
    fun exit() {
        // Exiting when already off returns early, skipping a useless reload.
        if (!_active.value) return
        _active.value = false
        backend = null
        DataRefresh.bump()
    }
}
