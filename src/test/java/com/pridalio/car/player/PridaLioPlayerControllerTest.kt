/*
 * Tests of PridaLioPlayerController as the screens drive it: the built-in demo, a stream and an added
 * HLS stream that the test serves from 127.0.0.1 play through the shared ExoPlayer, with transport,
 * queue wrap, seek clamp, the option cycles, web URL normalisation and the offline-demo fallback.
 */
package com.pridalio.car.player

import android.os.Looper
import androidx.media3.common.C
import com.pridalio.car.R
import com.pridalio.car.data.StreamRepository
import com.pridalio.car.model.AspectRatioMode
import com.pridalio.car.model.ScreenViewMode
import com.pridalio.car.model.VideoItem
import com.pridalio.car.model.VideoSourceType
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Serves the demo clip over HTTP and resets the controller singleton around each test. */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35])
class PridaLioPlayerControllerTest {

    private val app = RuntimeEnvironment.getApplication()
    private val controller = PridaLioPlayerController
    private lateinit var server: HttpServer
    private lateinit var demo: VideoItem
    private lateinit var stream: VideoItem

    @Before
    fun setUp() {
        server = serveDemoClip()
        demo = StreamRepository(app).getBuiltInOfflineDemoVideo()
        stream = VideoItem(
            "test_stream", "Test Stream", "127.0.0.1",
            "http://127.0.0.1:${server.address.port}/clip.mp4", VideoSourceType.DIRECT_STREAM
        )
        controller._state.value = PlayerUiState()
    }

    @After
    fun tearDown() {
        controller.releasePlayerOnly()
        controller.onWebCommand = null
        idleMain()
        server.stop(0)
    }

    @Test
    fun playsDemoAndServedStreamWithTransportSeekAndWrap() {
        controller.initialize(app, listOf(demo, stream), AspectRatioMode.FIT)
        waitFor("demo plays") { it.isPlaying && it.activeItem?.id == demo.id && it.durationMs in 3000..5000 }

        controller.togglePlayPause(app)
        // The clip also stops playing for a moment at each loop, so the paused check reads the player.
        waitFor("paused") { !it.isPlaying && controller.exoPlayer?.playWhenReady == false }
        controller.togglePlayPause(app)
        waitFor("resumed") { it.isPlaying }
        // A session's play command while playing leaves it playing.
        MediaSessionCallback(app).onPlay()
        idleMain()
        assertTrue(controller.exoPlayer!!.playWhenReady)

        val duration = controller.state.value.durationMs
        // The position is read back from the player, which lands the clamped seek within a frame.
        controller.seekTo(duration + 60_000)
        assertTrue(controller.state.value.currentPositionMs in duration - 100..duration)
        controller.seekTo(-500)
        assertEquals(0L, controller.state.value.currentPositionMs)

        controller.playNext(app)
        waitFor("stream plays") { it.isPlaying && it.activeItem?.id == stream.id && it.durationMs in 3000..5000 }
        controller.playNext(app)
        assertEquals(demo.id, controller.state.value.activeItem?.id)
        controller.playPrevious(app)
        assertEquals(stream.id, controller.state.value.activeItem?.id)
    }

    @Test
    fun speedMuteAspectAndViewModeCycles() {
        controller.initialize(app, listOf(demo, stream), AspectRatioMode.ULTRAWIDE)
        waitFor("demo plays") { it.isPlaying }
        val player = controller.exoPlayer!!

        val speeds = List(5) {
            controller.cyclePlaybackSpeed().also { assertEquals(it, player.playbackParameters.speed) }
        }
        assertEquals(listOf(1.25f, 1.5f, 2f, 0.75f, 1f), speeds)

        controller.toggleMute()
        assertEquals(0f, player.volume)
        controller.toggleMute()
        assertEquals(1f, player.volume)

        assertEquals(AspectRatioMode.FIT, controller.cycleAspectRatio())
        assertEquals(C.VIDEO_SCALING_MODE_SCALE_TO_FIT, player.videoScalingMode)
        assertEquals(AspectRatioMode.FILL, controller.cycleAspectRatio())
        assertEquals(C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING, player.videoScalingMode)

        val modes = List(4) { controller.cycleViewMode() }
        assertEquals(
            listOf(ScreenViewMode.FULL_MAP, ScreenViewMode.FULL_VIDEO, ScreenViewMode.DRIVE_ARCADE, ScreenViewMode.WEB_BROWSER),
            modes
        )
        idleMain()
        assertNull(controller.exoPlayer)
        assertTrue(controller.state.value.isWebMode)
        // Leaving web mode for a video layout restores the remembered item on a new player.
        assertEquals(ScreenViewMode.SPLIT_SCREEN, controller.cycleViewMode())
        waitFor("demo plays again") { it.isPlaying && !it.isWebMode && it.activeItem?.id == demo.id }
        controller.setViewMode(ScreenViewMode.BROWSE)
        assertEquals(ScreenViewMode.SPLIT_SCREEN, controller.cycleViewMode())
    }

    @Test
    fun openWebUrlNormalisesTypedUrlBareHostAndSearch() {
        val loaded = mutableListOf<String>()
        controller.onWebCommand = { (it as? PridaLioPlayerController.WebCommand.LoadUrl)?.let { c -> loaded += c.url } }
        listOf("https://example.org/a", "example.org", "cat videos").forEach { controller.openWebUrl(it) }
        assertEquals(
            listOf(
                "https://example.org/a",
                "https://example.org",
                "https://m.youtube.com/results?search_query=cat%20videos"
            ),
            loaded
        )
        val state = controller.state.value
        assertTrue(state.isWebMode && state.currentViewMode == ScreenViewMode.WEB_BROWSER)
        assertEquals(loaded.last(), state.activeWebUrl)
    }

    @Test
    fun failingSourceFallsBackToOfflineDemo() {
        val broken = stream.copy(id = "broken", uri = "http://127.0.0.1:${server.address.port}/missing.mp4")
        controller.playVideoItem(app, broken, listOf(broken, stream))
        waitFor("offline demo plays") { it.isPlaying && it.activeItem?.id == demo.id }
        assertEquals(demo.uri, controller.exoPlayer!!.currentMediaItem?.localConfiguration?.uri.toString())
    }

    @Test
    fun addedHlsStreamPlays() {
        val url = "http://127.0.0.1:${server.address.port}/hls/index.m3u8"
        val streams = StreamRepository(app).addCustomStream("Delta HLS", url, "", true)
        controller.playVideoItem(app, streams.first(), streams)
        waitFor("HLS stream plays") { it.isPlaying && it.activeItem?.uri == url && it.durationMs in 1500..2500 }
    }

    private fun idleMain() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))

    /** Idles the main looper in small steps, with real time for the player threads, until [done]. */
    private fun waitFor(what: String, done: (PlayerUiState) -> Boolean) {
        repeat(3000) {
            if (done(controller.state.value)) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(2)
        }
        fail("$what: ${controller.state.value}")
    }
}

/**
 * Serves the bundled demo clip at /clip.mp4 and the two-second HLS stream of the test resources at
 * /hls/index.m3u8 (one MPEG-TS segment) on 127.0.0.1, and 404 for any other path.
 */
internal fun serveDemoClip(): HttpServer {
    val bytes = RuntimeEnvironment.getApplication().resources.openRawResource(R.raw.car_demo_video).use { it.readBytes() }
    return HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val path = exchange.requestURI.path
            val body = if (path == "/clip.mp4") bytes
                else if (path.startsWith("/hls/")) PlayerUiState::class.java.getResourceAsStream(path)?.use { it.readBytes() }
                else null
            exchange.sendResponseHeaders(if (body != null) 200 else 404, body?.size?.toLong() ?: -1L)
            body?.let { exchange.responseBody.write(it) }
            exchange.close()
        }
        start()
    }
}
