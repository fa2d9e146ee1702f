package it.selvitro.rental.ui

import android.view.Choreographer
import androidx.compose.ui.platform.AndroidUiDispatcher
import org.junit.rules.ExternalResource
import kotlin.coroutines.ContinuationInterceptor

/**
 * Robolectric gives each test a fresh main looper and Choreographer, while Compose keeps one
 * AndroidUiDispatcher.Main for the whole run: a frame or a dispatch still pending when a test ends
 * is dropped with its looper and leaves the dispatcher waiting for ever, so every later test never
 * gets idle. Before each test it is pointed at this test's Choreographer with nothing pending.
 */
class FreshUiDispatcher : ExternalResource() {
    override fun before() {
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        val choreographer = Choreographer.getInstance()
        set(dispatcher, "choreographer", choreographer)
        set(dispatcher.frameClock, "choreographer", choreographer)
        synchronized(get(dispatcher, "lock")) {
            (get(dispatcher, "toRunTrampolined") as MutableCollection<*>).clear()
            (get(dispatcher, "toRunOnFrame") as MutableCollection<*>).clear()
            set(dispatcher, "scheduledTrampolineDispatch", false)
            set(dispatcher, "scheduledFrameDispatch", false)
        }
    }

    private fun field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }
    private fun get(owner: Any, name: String): Any = field(owner, name).get(owner)!!
    private fun set(owner: Any, name: String, value: Any) = field(owner, name).set(owner, value)
}
