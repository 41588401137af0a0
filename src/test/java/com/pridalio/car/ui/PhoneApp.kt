/*
 * Test harness for the phone app: starts MainActivity under Robolectric with the shared singletons
 * cleared, and finds, clicks and types into its Compose nodes through the semantics trees of every
 * Compose root (dialogs included), since Compose's ui-test artifacts are not served here. It also
 * serves HTTP on 127.0.0.1 for the streams a test plays.
 */
package com.pridalio.car.ui

import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.SemanticsPropertyKey
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import com.pridalio.car.MainActivity
import com.pridalio.car.diag.DiagnosticsLogger
import com.pridalio.car.game.DrivingGamificationManager
import com.pridalio.car.player.PlayerUiState
import com.pridalio.car.player.PridaLioPlayerController
import com.pridalio.car.radar.RadarAlertManager
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

internal class PhoneApp {
    private val roots = mutableListOf<ViewRootForTest>()
    val activity: MainActivity
    val state get() = PridaLioPlayerController.state.value

    /** Body for a requested path, or null for 404. */
    var serve: (String) -> ByteArray? = { null }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = serve(exchange.requestURI.path)
            exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1L)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }

    fun url(path: String) = "http://127.0.0.1:${server.address.port}/$path"

    init {
        for (singleton in listOf(RadarAlertManager::class.java, DrivingGamificationManager::class.java)) {
            singleton.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        }
        PridaLioPlayerController._state.value = PlayerUiState()
        // Compose keeps this thread's UI dispatcher, bound to the Choreographer of the first test;
        // Robolectric replaces that Choreographer for each test, so the dispatcher is dropped too.
        // Compose's snapshot notifier may also be stuck after a reset, so idle() notifies itself.
        (AndroidUiDispatcher::class.java.getDeclaredField("currentThread").apply { isAccessible = true }.get(null) as ThreadLocal<*>).remove()
        ViewRootForTest.onViewCreatedCallback = { roots += it }
        // Endless animations (road, spinners) then stop at once, or idling would never end.
        Settings.Global.putFloat(RuntimeEnvironment.getApplication().contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
    }

    /** Stops what the test started and drops the screen. */
    fun close() {
        ViewRootForTest.onViewCreatedCallback = null
        RadarAlertManager.getInstance(activity).stopSimulation()
        DrivingGamificationManager.getInstance(activity).stopDemoMode()
        DiagnosticsLogger.stopCapture()
        PridaLioPlayerController.detachPhoneSurface()
        PridaLioPlayerController.releasePlayerOnly()
        PridaLioPlayerController.onWebCommand = null
        PridaLioPlayerController.onCarScreenInvalidate = null
        activity.finish()
        idle()
        server.stop(0)
    }

    /** The first view of type [T] in the activity's window. */
    inline fun <reified T : View> view(): T = views(activity.window.decorView).first { it is T } as T

    fun views(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Runs the main looper for [ms] of clock time, then measures and lays out every Compose root,
     * as nothing draws here to do that (lazy list items are only composed there).
     */
    @OptIn(ExperimentalComposeUiApi::class)
    fun idle(ms: Long = 100) {
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        roots.filter { it.view.isAttachedToWindow }.forEach { it.measureAndLayoutForTest() }
        Snapshot.sendApplyNotifications()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun nodes(): List<SemanticsNode> =
        roots.filter { it.view.isAttachedToWindow }.flatMap { it.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true) }

    private fun SemanticsNode.words(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    /** True when some node shows [text] within its words. */
    fun shows(text: String) = nodes().any { node -> node.words().any { it.contains(text) } }

    fun assertShows(vararg texts: String) = texts.forEach { if (!shows(it)) throw AssertionError("no '$it' among ${nodes().map { n -> n.words() }}") }

    /** The first node with [action] that has a word equal to [text], else one containing it. */
    fun node(text: String, action: SemanticsPropertyKey<*> = SemanticsActions.OnClick): SemanticsNode {
        val candidates = nodes().filter { action in it.config }
        return candidates.firstOrNull { node -> node.words().any { it == text } }
            ?: candidates.firstOrNull { node -> node.words().any { it.contains(text) } }
            ?: throw AssertionError("no '$text' among ${nodes().map { it.words() }}")
    }

    fun click(text: String) {
        node(text).config[SemanticsActions.OnClick].action!!()
        idle()
    }

    /** Replaces the text of the field whose label, placeholder or text has [field]. */
    fun type(field: String, value: String) {
        node(field, SemanticsActions.SetText).config[SemanticsActions.SetText].action!!(AnnotatedString(value))
        idle()
    }

    /** Idles the main looper in steps, with real time for worker threads, until [done]. */
    fun waitFor(what: String, stepMs: Long = 50, done: () -> Boolean) {
        repeat(1000) {
            if (done()) return
            idle(stepMs)
            Thread.sleep(2)
        }
        fail("$what: $state")
    }
}
