/*
 * Tests of PridaLioMediaBrowserService started by Robolectric's service controller: a MediaBrowser
 * client reads the root and the four nodes' children, and commands handed to the service's session
 * drive the shared player, including the aspect and speed custom actions.
 */
package com.pridalio.car.auto

import android.content.ComponentName
import android.content.Intent
import android.media.browse.MediaBrowser
import android.media.session.MediaSession
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.os.Binder
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.service.media.MediaBrowserService
import com.pridalio.car.data.StreamRepository
import com.pridalio.car.model.VideoItem
import com.pridalio.car.model.VideoSourceType
import com.pridalio.car.player.PlayerUiState
import com.pridalio.car.player.PridaLioPlayerController
import com.pridalio.car.player.serveDemoClip
import com.sun.net.httpserver.HttpServer
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

/**
 * Stores a two-item library (the built-in demo and a clip served from 127.0.0.1), starts the
 * service and connects a MediaBrowser to its binder.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class MediaBrowserServiceTest {

    private val app = RuntimeEnvironment.getApplication()
    private val player = PridaLioPlayerController
    private lateinit var server: HttpServer
    private lateinit var service: ServiceController<PridaLioMediaBrowserService>
    private lateinit var browser: MediaBrowser
    private val demoId = "builtin_car_demo_mp4"

    @Before
    fun setUp() {
        server = serveDemoClip()
        val repo = StreamRepository(app)
        val clip = VideoItem(
            "test_clip", "Harbour Clip", "127.0.0.1", "http://127.0.0.1:${server.address.port}/clip.mp4",
            VideoSourceType.DIRECT_STREAM, category = "Test Clips"
        )
        repo.saveCustomStreams(listOf(repo.getBuiltInOfflineDemoVideo(), clip))
        player._state.value = PlayerUiState()

        service = Robolectric.buildService(PridaLioMediaBrowserService::class.java).create()
        val component = ComponentName(app, PridaLioMediaBrowserService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            component, service.get().onBind(Intent(MediaBrowserService.SERVICE_INTERFACE))
        )
        shadowOf(app.packageManager).setPackagesForUid(Binder.getCallingUid(), app.packageName)
        browser = MediaBrowser(app, component, MediaBrowser.ConnectionCallback(), null)
        browser.connect()
        idle()
        assertTrue(browser.isConnected)
    }

    @After
    fun tearDown() {
        browser.disconnect()
        service.destroy()
        player.releasePlayerOnly()
        idle()
        server.stop(0)
    }

    @Test
    fun rootAndFourNodesChildren() {
        assertEquals("pridalio_root", browser.root)
        val nodes = children(browser.root)
        assertEquals(listOf("node_streams", "node_local", "node_web", "node_favorites"), nodes.map { it.mediaId })
        assertTrue(nodes.all { it.isBrowsable })

        assertEquals(listOf(demoId, "test_clip"), children("node_streams").map { it.mediaId })
        // No local videos are found, so the node offers the first two streams.
        assertEquals(listOf(demoId, "test_clip"), children("node_local").map { it.mediaId })
        val web = children("node_web")
        assertEquals(StreamRepository(app).getWebBookmarks().map { "web_${it.id}" }, web.map { it.mediaId })
        assertEquals(listOf(demoId), children("node_favorites").map { it.mediaId })
        assertTrue((web + children("node_streams")).all { it.isPlayable })
    }

    @Test
    fun transportPlayFromIdAndSearchAndCustomActionsThroughSession() {
        waitFor("demo plays") { it.isPlaying && it.activeItem?.id == demoId }
        // Play while playing and pause while paused keep the state they ask for.
        send("Play")
        assertTrue(player.exoPlayer!!.playWhenReady)

        send("Pause")
        // The clip also stops playing for a moment at each loop, so the paused check reads the player.
        waitFor("paused") { !it.isPlaying && player.exoPlayer?.playWhenReady == false }
        send("Pause")
        assertFalse(player.exoPlayer!!.playWhenReady)
        send("Play")
        waitFor("playing") { it.isPlaying }
        send("SeekTo", ClassParameter.from(Long::class.java, 3_000L))
        assertTrue(player.state.value.currentPositionMs in 3_000L..3_500L)

        send("Next")
        assertEquals("test_clip", player.state.value.activeItem?.id)
        send("Previous")
        assertEquals(demoId, player.state.value.activeItem?.id)
        send("PlayFromMediaId", ClassParameter.from(String::class.java, "test_clip"), ClassParameter.from(Bundle::class.java, null))
        waitFor("clip plays") { it.isPlaying && it.activeItem?.id == "test_clip" }
        send("PlayFromSearch", ClassParameter.from(String::class.java, "built-in"), ClassParameter.from(Bundle::class.java, null))
        assertEquals(demoId, player.state.value.activeItem?.id)
        send("PlayFromSearch", ClassParameter.from(String::class.java, "harbour sunset"), ClassParameter.from(Bundle::class.java, null))
        assertEquals("https://m.youtube.com/results?search_query=harbour%20sunset", player.state.value.activeWebUrl)
        assertTrue(player.state.value.isWebMode)

        for (action in listOf("com.pridalio.car.ACTION_CYCLE_ASPECT", "com.pridalio.car.ACTION_CYCLE_SPEED")) {
            send("CustomAction", ClassParameter.from(String::class.java, action), ClassParameter.from(Bundle::class.java, null))
        }
        val state: PlaybackState = ReflectionHelpers.getField(session(), "mPlaybackState")
        assertEquals(listOf("Aspect Ratio (Fill / Zoom)", "Speed (1.25x)"), state.customActions.map { it.name.toString() })
    }

    private fun session(): MediaSession = ReflectionHelpers.getField(service.get(), "mediaSession")

    /**
     * Hands a command to the service's session as a controller's command arrives there; Robolectric's
     * session token carries no working controller binder.
     */
    private fun send(command: String, vararg args: ClassParameter<*>) {
        val caller = MediaSessionManager.RemoteUserInfo(app.packageName, 0, Process.myUid())
        ReflectionHelpers.callInstanceMethod<Any>(
            session(), "dispatch$command", ClassParameter.from(MediaSessionManager.RemoteUserInfo::class.java, caller), *args
        )
        idle()
    }

    /** Subscribes to [parentId] and returns the children the service sent. */
    private fun children(parentId: String): List<MediaBrowser.MediaItem> {
        var result: List<MediaBrowser.MediaItem>? = null
        browser.subscribe(parentId, object : MediaBrowser.SubscriptionCallback() {
            override fun onChildrenLoaded(parentId: String, children: List<MediaBrowser.MediaItem>) {
                result = children
            }
        })
        idle()
        browser.unsubscribe(parentId)
        return result ?: throw AssertionError("no children for $parentId")
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper in small steps, with real time for the player threads, until [done]. */
    private fun waitFor(what: String, done: (PlayerUiState) -> Boolean) {
        repeat(3000) {
            if (done(player.state.value)) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(2)
        }
        fail("$what: ${player.state.value}")
    }
}
