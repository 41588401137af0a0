/*
 * The phone app's jobs, each acted out on MainActivity through its Compose semantics.
 */
package com.pridalio.car.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.SurfaceTexture
import android.net.Uri
import android.view.Surface
import android.view.TextureView
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsProperties
import com.pridalio.car.R
import com.pridalio.car.data.StreamRepository
import com.pridalio.car.diag.DiagnosticsLogger
import com.pridalio.car.game.CarSkin
import com.pridalio.car.game.DrivingGamificationManager
import com.pridalio.car.model.AspectRatioMode
import com.pridalio.car.model.CarProjectionSettings
import com.pridalio.car.model.ScreenViewMode
import com.pridalio.car.model.VideoItem
import com.pridalio.car.model.VideoSourceType
import com.pridalio.car.player.PridaLioPlayerController
import com.pridalio.car.radar.RadarAlertManager
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * Each test acts through the PhoneApp helper and checks the result in StreamRepository, the player
 * controller's state or the game manager. tearDown closes the helper after every test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(sdk = [35], qualifiers = "w411dp-h1600dp")
class MainActivityTest {
    private val app = PhoneApp()
    /**
     * The repository reads the same stored data the screens write, so assertions on it confirm
     * what the UI actually saved.
     */
    private val repo = StreamRepository(app.activity)
    /**
     * Text that is not a URL is sent here percent-encoded; for example, "car videos" becomes
     * car%20videos.
     */
    private val searchUrl = "https://m.youtube.com/results?search_query="

    @After
    fun tearDown() = app.close()

    @Test
    fun mainScreenShowsStageCardBarAndEveryTab() {
        // The start screen shows the stage controls and the built-in demo card. Each tab must then
        // show one label found only on it.
        app.assertShows("Playback & Screen Controls", "Built-In Car Video Demo")
        for ((tab, piece) in listOf(
            "Videos" to "Scan Phone Videos", "Web" to "YouTube TV UI", "Egypt Radars" to "Test Ring Rd (90)",
            "Car Config" to "Export & Share Report", "Streams" to "Apple BipBop",
        )) {
            app.click(tab)
            app.assertShows(piece)
        }
    }

    @Test
    fun streamsTabAddsImportsPlaysStarsAndDeletes() {
        app.click("Add Stream URL")
        app.type("Stream URL (.m3u8, .mp4, rtsp://)", app.url("added.mp4"))
        app.click("Save")
        // An empty title is not refused: the stream gets a stand-in name.
        assertEquals("Custom Stream", repo.getCustomStreams().first().title)
        app.assertShows("Custom Stream")

        app.click("Import M3U / IPTV")
        // A one-channel M3U playlist: the EXTINF line gives the title Morning Show and the group
        // News, and the next line gives its URL.
        app.type("#EXTM3U", "#EXTM3U\n#EXTINF:-1 group-title=\"News\",Morning Show\n${app.url("news.mp4")}")
        app.click("Import Channels")
        // Imported channels are placed at the front of the custom list, ahead of the stream added
        // first.
        assertEquals(listOf("Morning Show", "Custom Stream"), repo.getCustomStreams().take(2).map { it.title })

        app.click("Morning Show")
        assertEquals("Morning Show", app.state.activeItem?.title)
        app.click("Star")
        assertTrue(repo.getCustomStreams().first().isFavorite)
        // After the delete, Custom Stream is first again and the News • LIVE subtitle of the
        // removed channel is gone.
        app.click("Delete")
        assertEquals("Custom Stream", repo.getCustomStreams().first().title)
        assertFalse(app.shows("News • LIVE"))
    }

    @Test
    fun videosTabPicksRefreshesAndPlays() {
        app.click("Videos")
        app.click("Pick Video File")
        val shadow = shadowOf(app.activity)
        // The Pick Video File click starts an ACTION_OPEN_DOCUMENT request for a result. The test
        // answers it with a content URI, as a file picker would.
        val pick = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.action)
        val picked = "content://com.example.files/video/road_trip.mp4"
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse(picked)))
        app.idle()
        assertEquals(picked, repo.getPickedLocalVideos().single().uri)

        app.click("Scan Phone Videos")
        // On SDK 35, scanning asks only for READ_MEDIA_VIDEO.
        assertEquals(listOf(Manifest.permission.READ_MEDIA_VIDEO), shadow.lastRequestedPermission.requestedPermissions.toList())
        app.assertShows("Built-In Car Video Demo")
        // The picked file is listed under its name without the extension.
        app.click("road_trip")
        assertEquals(picked, app.state.activeItem?.uri)
    }

    @Test
    fun webTabOpensTypedQueryAndBookmarkAndAddsOne() {
        app.click("Web")
        app.type("URL or search", "car videos")
        app.click("Go")
        // The WebView shadow records the last loaded URL, which proves the query reached the view
        // and not just the state.
        assertEquals("${searchUrl}car%20videos", shadowOf(app.view<WebView>()).lastLoadedUrl)

        app.click("Twitch Live")
        assertEquals("https://m.twitch.tv", app.state.activeWebUrl)
        assertEquals("https://m.twitch.tv", shadowOf(app.view<WebView>()).lastLoadedUrl)
        app.assertShows("Open: https://m.twitch.tv")

        app.click("Add Site")
        app.type("Portal Name (e.g. Netflix / Jellyfin)", "Jelly")
        app.type("URL", "jelly.example")
        app.click("Save")
        assertEquals("https://jelly.example", repo.getWebBookmarks().last().url)
        app.click("Jelly")
        assertEquals("https://jelly.example", app.state.activeWebUrl)
    }

    @Test
    fun radarsTabRunsBothTestDrivesSearchesAndStops() {
        val radar = RadarAlertManager.getInstance(app.activity)
        app.click("Egypt Radars")
        app.assertShows("No camera ahead")
        app.click("Test Mehwar (80)")
        app.waitFor("Mehwar alert", 500) { radar.activeAlert.value != null }
        // The test drive runs 5 km/h over the 80 limit, so the alert reads OVERSPEED and the speed
        // shows 85.
        app.assertShows("OVERSPEED: 80 km/h camera in", "85 km/h • Test drive")

        // Starting the Ring Road drive replaces the Mehwar one, so the alert must move to a Cairo
        // Ring Road camera.
        app.click("Test Ring Rd (90)")
        app.waitFor("Ring Road alert", 500) { radar.activeAlert.value?.camera?.road == "Cairo Ring Road" }
        app.assertShows("OVERSPEED: 90 km/h camera in", "90 km/h • Cairo Ring Road • ")

        // The search filters the camera list by road name; Alex matches the Desert Road camera at
        // 100 km/h.
        app.type("Search road", "Alex")
        app.assertShows("100 km/h • Cairo-Alexandria Desert Road • Giza")
        app.click("Stop Simulation")
        app.assertShows("No camera ahead")
    }

    @Test
    fun configTabSavesEverySettingAndGoesFullscreen() {
        app.click("Car Config")
        // Every switch is clicked once, then the 21:9 ratio and the 30 s skip step are picked. The
        // whole saved CarProjectionSettings must match, so any control that fails to save breaks
        // the equality.
        listOf(
            "Auto-play on connect", "Keep screen awake", "Bypass parking restriction", "Desktop web mode",
            "Ad blocker in web view", "On-screen car keyboard", "Force audio over car media", "Direct car surface mode",
        ).forEach { app.click(it) }
        app.click("21:9 Car Wide")
        app.click("30s")
        assertEquals(
            CarProjectionSettings(false, false, false, true, false, AspectRatioMode.ULTRAWIDE, false, 30, false, true),
            repo.getSettings(),
        )
        // The chosen skip step relabels the stage button, and once the on-screen keyboard switch
        // is clicked no Keyboard button shows.
        app.assertShows("Forward 30s")
        assertFalse(app.shows("Keyboard"))
        app.click("Open Fullscreen Video")
        assertEquals(ScreenViewMode.FULL_VIDEO, app.state.currentViewMode)
    }

    @Test
    fun stageDrivesTheControllerAndRetriesAfterAnError() {
        val texture = app.view<TextureView>()
        // Handing the TextureView a SurfaceTexture is what makes the controller target the phone
        // surface. The Surface made from it is kept in the view's tag.
        texture.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(false), 640, 360)
        app.waitFor("phone surface") { app.state.activeSurfaceTarget == "PHONE" && app.state.isPlaying }
        assertTrue(texture.tag is Surface)

        app.click("Pause")
        app.waitFor("paused") { !app.state.isPlaying }
        app.click("Back 10s")
        // Back 10s from near the start clamps at 0. Forward 10s on the few-seconds demo clip
        // clamps at its duration, within 5 ms.
        assertEquals(0L, app.state.currentPositionMs)
        app.click("Forward 10s")
        assertEquals(app.state.durationMs.toDouble(), app.state.currentPositionMs.toDouble(), 5.0)
        // One click on each control: 1.0x steps the speed to 1.25, and the four results are
        // checked together below.
        app.click("1.0x")
        app.click("Mute")
        app.click("Aspect Ratio")
        app.click("Fullscreen")
        with(app.state) {
            assertEquals(1.25f, playbackSpeed)
            assertTrue(isMuted)
            assertEquals(AspectRatioMode.FILL, aspectRatioMode)
            assertEquals(ScreenViewMode.FULL_VIDEO, currentViewMode)
        }

        // The served clip is held back until the buffering spinner has shown.
        val clip = app.activity.resources.openRawResource(R.raw.car_demo_video).use { it.readBytes() }
        // The gate blocks the server's response, for at most 10 s, until countDown. This keeps the
        // player buffering long enough for the spinner's semantics to be found.
        val gate = CountDownLatch(1)
        app.serve = { clip.also { gate.await(10, TimeUnit.SECONDS) } }
        PridaLioPlayerController.playVideoItem(app.activity, VideoItem("served", "Served", "", app.url("clip.mp4"), VideoSourceType.DIRECT_STREAM))
        // A node carrying ProgressBarRangeInfo marks the buffering spinner.
        app.waitFor("buffering") { app.nodes().any { SemanticsProperties.ProgressBarRangeInfo in it.config } }
        gate.countDown()
        app.waitFor("served clip plays") { app.state.isPlaying && app.state.activeItem?.id == "served" }

        // RTSP has no player module here, so opening it fails at once and the stage offers Retry.
        PridaLioPlayerController.playVideoItem(app.activity, VideoItem("rtsp", "Cam", "", "rtsp://127.0.0.1/cam", VideoSourceType.DIRECT_STREAM))
        app.waitFor("error") { app.shows("Retry Stream") }
        var retried = false
        // The retry is detected through onCarScreenInvalidate being called, and the active item
        // must still be the RTSP one.
        PridaLioPlayerController.onCarScreenInvalidate = { retried = true }
        app.click("Retry Stream")
        assertTrue(retried && app.state.activeItem?.id == "rtsp")
    }

    @Test
    fun viewModesSwitchAndBackLeavesDriveArcade() {
        // Each layout button sets its mode, and only WEB_BROWSER turns on web mode.
        for ((label, mode) in listOf(
            "Radar Map" to ScreenViewMode.FULL_MAP, "Full Video" to ScreenViewMode.FULL_VIDEO,
            "YouTube / Web" to ScreenViewMode.WEB_BROWSER, "Browse" to ScreenViewMode.BROWSE, "Split Screen" to ScreenViewMode.SPLIT_SCREEN,
        )) {
            app.click(label)
            assertEquals(mode, app.state.currentViewMode)
            assertEquals(mode == ScreenViewMode.WEB_BROWSER, app.state.isWebMode)
        }
        app.click("Drive Arcade")
        assertTrue(app.shows("Demo Cruise") && !app.shows("Playback & Screen Controls"))
        // Back from Drive Arcade returns to the split-screen layout and its stage controls.
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.idle()
        assertEquals(ScreenViewMode.SPLIT_SCREEN, app.state.currentViewMode)
        app.assertShows("Playback & Screen Controls")
    }

    @Test
    fun carKeyboardTypesIntoTheQueryAndEnterOpensIt() {
        app.click("YouTube / Web")
        app.click("Keyboard")
        // The car keyboard's ⌫ deletes the r, so c, a, r, ⌫, t spells cat.
        listOf("c", "a", "r", "⌫", "t").forEach { app.click(it) }
        app.click("Web")
        // The Web tab's editable field must hold the text typed on the car keyboard.
        app.node("cat", SemanticsProperties.EditableText)
        app.click("Enter")
        assertEquals("${searchUrl}cat", app.state.activeWebUrl)
        assertEquals("${searchUrl}cat", shadowOf(app.view<WebView>()).lastLoadedUrl)
        // Enter opens the search and closes the car keyboard.
        assertFalse(app.shows("Enter"))
    }

    @Test
    fun driveArcadePicksSkinAndRunsTheDemoCruise() {
        val game = DrivingGamificationManager.getInstance(app.activity)
        app.click("Drive Arcade")
        app.click("Stuttgart Turbo")
        assertEquals(CarSkin.STUTTGART_TURBO, game.driverProfile.value.selectedCarSkin)
        app.click("Demo Cruise")
        // The demo cruise makes one clean radar pass, which raises the streak to 1 and adds at
        // least the 50 XP of a clean pass.
        app.waitFor("demo radar pass", 200) { game.driverProfile.value.cleanRadarStreak == 1 }
        app.assertShows("Demo On", "🎯 1 Radar Streak")
        val profile = game.driverProfile.value
        assertTrue(profile.totalXp >= 50)
        // The level card shows the XP earned within the level over the XP the next level needs,
        // plus the upper-cased rank title, all taken from the same profile.
        app.assertShows("${profile.xpInCurrentLevel} / ${profile.xpForNextLevel} XP", profile.rankTitle.uppercase())
    }

    @Test
    fun configTabCapturesChecksAndExportsTheDiagnosticsReport() {
        // The default handler is cleared so that the one set by live log capture can be fetched
        // below. The finally block restores the original handler and clears the recorded crash
        // history.
        val original = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(null)
        try {
            app.click("Car Config")
            app.click("Live log capture")
            // The exception is handed straight to that handler, with no thread actually dying, so
            // the report can be checked for it.
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("stage crash"))
            app.click("Run Quick Checks")
            app.assertShows("✓ CarAppService (AA navigation): Registered ✓")

            app.click("Export & Share Report")
            app.waitFor("export") { app.shows("Report saved: ") }
            // The started activity carries the send intent in EXTRA_INTENT, and that intent's
            // stream URI uses the app's FileProvider authority.
            val send = shadowOf(app.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals("com.pridalio.car.fileprovider", send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.authority)
            // Exactly one report file is written under cache/diagnostics, and it must hold both
            // the crash and the service checks.
            val report = File(app.activity.cacheDir, "diagnostics").listFiles()!!.single().readText()
            assertTrue(report.contains("IllegalStateException: stage crash") && report.contains("MediaBrowserService (AA media)"))
        } finally {
            DiagnosticsLogger.clearCrashHistory(app.activity)
            Thread.setDefaultUncaughtExceptionHandler(original)
        }
    }
}
