/*
 * The car app through the car host: the library root's rows and each category screen's
 * rows, both pushed through the host's ScreenManager over the session's video screen.
 */
package com.pridalio.car.auto

import androidx.car.app.AppManager
import androidx.car.app.Screen
import androidx.car.app.ScreenManager
import androidx.car.app.model.Row
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestCarContext
import com.pridalio.car.data.StreamRepository
import com.pridalio.car.player.PridaLioPlayerController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Robolectric supplies the Android framework, so the car host's test classes and the screens run
 * on the JVM.
 */
@RunWith(RobolectricTestRunner::class)
class CarLibraryScreensTest {
    /**
     * A fresh host from startCarSession per test, so screens and their lifecycles never carry
     * over.
     */
    private lateinit var host: TestCarContext
    private lateinit var repo: StreamRepository
    /**
     * A getter, not a stored value: each read takes the controller's state at that moment, after
     * the preceding click.
     */
    private val state get() = PridaLioPlayerController.state.value
    /**
     * Looked up on each access from the current host's car services.
     */
    private val screens get() = host.getCarService(ScreenManager::class.java)
    /**
     * Rebuilt from the repository on each read; only its title and uri are compared.
     */
    private val demo get() = repo.getBuiltInOfflineDemoVideo()

    @Before
    fun start() {
        // The session starts with the CLIPS stored and a blank player state, and its video screen
        // on top.
        host = startCarSession()
        // Built on the same application as the session, so it reads the clips stored at start and
        // the settings the rows save.
        repo = StreamRepository(RuntimeEnvironment.getApplication())
    }

    /**
     * Detaches the surface and releases the player, so the controller singleton doesn't carry
     * playback into the next test.
     */
    @After
    fun stop() = stopCarSession()

    /**
     * The screen is pushed first so the host's ScreenManager owns it, and its lifecycle is driven,
     * before its template is read.
     */
    private fun push(screen: Screen): List<Row> {
        screens.push(screen)
        return screen.rows()
    }

    /**
     * Walks the root rows by index; each assertion relies on the order checked first.
     */
    @Test
    fun libraryRootRowsSwitchDisplayAndEngineAndPlayOpenWebAndRadar() {
        // Screens are single-use, so each push takes a new root screen.
        fun root() = CarLibraryRootScreen(host, repo)
        // Root order: display row, engine row, the local videos (demo, then the picked clip), the
        // web portal row and the radar row.
        var rows = push(root())
        // The two switch rows show their current setting in the title; the later assertions check
        // that it changes after a click.
        assertEquals(
            listOf("Display: Split Screen (With Maps)", "Video Engine: Split-Screen (Video + Map)", demo.title, CLIPS[0].title, "YouTube & Web Portal", "Egypt Speed Cameras"),
            rows.map { it.title.toString() }
        )
        // The display row turns on fullscreen navigation and leaves the video screen on top, so a
        // new root reads "Full Screen".
        rows[0].click()
        assertTrue(state.isCarFullscreenNav)
        assertTrue(screens.top is PridaLioCarVideoScreen)
        // A new root is pushed because the first one is no longer on top after the click.
        assertEquals("Display: Full Screen (GPS Dismissed)", push(root())[0].title.toString())

        // The engine row saves directCarSurfaceMode in the stored settings and confirms with a
        // toast.
        push(root())[1].click()
        assertTrue(repo.getSettings().directCarSurfaceMode)
        assertEquals("Switched to Direct Hardware Video", (host.getCarService(AppManager::class.java) as TestAppManager).toastsShown.last())
        rows = push(root())
        // The engine title flips to the direct hardware label once the setting is saved.
        assertEquals("Video Engine: Direct HW (Compatibility)", rows[1].title.toString())
        // Playing from the root keeps the whole session queue: the demo, then all three clips, not
        // just the local videos shown as rows.
        rows[3].click()
        assertEquals(CLIPS[0].id, state.activeItem?.id)
        // Comparing by uri checks the queue's order and its length.
        assertEquals(listOf(demo.uri) + CLIPS.map { it.uri }, state.playlist.map { it.uri })

        // The portal row opens m.youtube.com in web mode, and the radar row pushes CarRadarScreen.
        push(root())[4].click()
        assertEquals(listOf(true, "https://m.youtube.com"), listOf(state.isWebMode, state.activeWebUrl))
        push(root())[5].click()
        assertTrue(screens.top is CarRadarScreen)
    }

    /**
     * Unlike the root, a category screen hands its own rows to the player as the queue.
     */
    @Test
    fun categoryRowsPlayWithTheirListAsQueueOrOpenTheBookmark() {
        // Local videos are the bundled demo plus the one clip stored as a picked local video.
        val local = push(CarCategoryListScreen(host, repo, CategoryType.LOCAL_VIDEOS))
        assertEquals(listOf(demo.title, CLIPS[0].title), local.map { it.title.toString() })
        local[1].click()
        assertTrue(screens.top is PridaLioCarVideoScreen)
        assertEquals(CLIPS[0].id, state.activeItem?.id)
        // Playing the picked clip queues only the two rows of this screen.
        assertEquals(listOf(demo.uri, CLIPS[0].uri), state.playlist.map { it.uri })

        // Streams row 2 is CLIPS[2], so the rows are the demo's stored copy, then the two custom
        // clips; the queue is those three.
        push(CarCategoryListScreen(host, repo, CategoryType.STREAMS))[2].click()
        assertEquals(CLIPS[2].id, state.activeItem?.id)
        assertEquals(listOf(demo.uri, CLIPS[1].uri, CLIPS[2].uri), state.playlist.map { it.uri })

        // Favorites are not deduplicated: the demo and its stored copy both stay.
        val favorites = push(CarCategoryListScreen(host, repo, CategoryType.FAVORITES))
        // Favourites: the built-in demo, its stored copy and CLIPS[1], the only clip built with
        // isFavorite.
        assertEquals(listOf(demo.title, demo.title, CLIPS[1].title), favorites.map { it.title.toString() })
        favorites[2].click()
        // Both demo entries carry the bundled uri, so the queue holds it twice.
        assertEquals(listOf(demo.uri, demo.uri, CLIPS[1].uri), state.playlist.map { it.uri })

        // Six bookmarks are stored by default.
        val bookmarks = push(CarCategoryListScreen(host, repo, CategoryType.WEB_BOOKMARKS))
        assertEquals(6, bookmarks.size)
        bookmarks[1].click()
        // The second bookmark opens the TV page in desktop mode and leaves the video screen on
        // top.
        assertEquals(listOf(true, "https://www.youtube.com/tv", true), listOf(state.isWebMode, state.activeWebUrl, state.activeWebDesktopMode))
        assertTrue(screens.top is PridaLioCarVideoScreen)
    }
}
