/*
 * The car app through the car host of androidx.car.app:app-testing: the session from
 * PridaLioCarAppService, the video screen's template and actions, the car surface with its
 * presentation, watchdog and direct mode, and what the presentation shows. The helpers at the
 * bottom start a session for the other car tests too.
 */
package com.pridalio.car.auto

import android.content.Intent
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.net.Uri
import android.os.Looper
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.car.app.AppManager
import androidx.car.app.OnDoneCallback
import androidx.car.app.Screen
import androidx.car.app.ScreenManager
import androidx.car.app.SurfaceCallback
import androidx.car.app.SurfaceContainer
import androidx.car.app.model.Action
import androidx.car.app.model.Row
import androidx.car.app.navigation.model.MessageInfo
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestCarContext
import androidx.lifecycle.Lifecycle
import com.pridalio.car.R
import com.pridalio.car.data.StreamRepository
import com.pridalio.car.game.DrivingGamificationManager
import com.pridalio.car.model.AspectRatioMode
import com.pridalio.car.model.ScreenViewMode
import com.pridalio.car.model.VideoItem
import com.pridalio.car.model.VideoSourceType
import com.pridalio.car.player.PlayerUiState
import com.pridalio.car.player.PridaLioPlayerController
import com.pridalio.car.radar.RadarAlertManager
import java.time.Duration
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * Covers the session, the screen's template and actions, and the presentation on the car surface,
 * all through the car host's testing classes under Robolectric.
 */
@RunWith(RobolectricTestRunner::class)
class CarVideoScreenTest {
    private lateinit var host: TestCarContext
    private lateinit var screen: PridaLioCarVideoScreen
    private val state get() = PridaLioPlayerController.state.value
    /**
     * TestAppManager records every toast shown, so an action is checked by reading the last one.
     */
    private val toasts get() = (host.getCarService(AppManager::class.java) as TestAppManager).toastsShown
    /**
     * The callback the video screen registered with the AppManager; !! fails if the screen set
     * none.
     */
    private val surfaceCallback: SurfaceCallback
        get() = (host.getCarService(AppManager::class.java) as TestAppManager).surfaceCallback!!

    /**
     * The session's first screen is the video screen, so it is taken from the top of the stack.
     */
    @Before
    fun start() {
        host = startCarSession()
        screen = host.getCarService(ScreenManager::class.java).top as PridaLioCarVideoScreen
    }

    @After
    fun stop() = stopCarSession()

    /**
     * A car surface backed by a fresh SurfaceTexture, 800x480 by default at density 160.
     */
    private fun container(w: Int = 800, h: Int = 480) = SurfaceContainer(Surface(SurfaceTexture(0)), w, h, 160)

    /**
     * Delivering a surface makes the screen show a CarVideoPresentation dialog; idle runs the
     * posted work first, so getLatestDialog finds it.
     */
    private fun attachPresentation(): CarVideoPresentation {
        surfaceCallback.onSurfaceAvailable(container())
        idle()
        return ShadowDialog.getLatestDialog() as CarVideoPresentation
    }

    @Test
    fun sessionQueuesDemoLocalAndCustomOncePerUriAndShowsNavigationTemplate() {
        val demo = StreamRepository(RuntimeEnvironment.getApplication()).getBuiltInOfflineDemoVideo()
        assertEquals(listOf(demo.uri) + CLIPS.map { it.uri }, state.playlist.map { it.uri })
        assertEquals(demo.id, state.activeItem?.id)
        val template = screen.onGetTemplate() as NavigationTemplate
        // Four actions in the strip and four in the map strip, the first of them the pan action.
        assertEquals(4, template.actionStrip!!.actions.size)
        assertEquals(Action.TYPE_PAN, template.mapActionStrip!!.actions[0].type)
    }

    @Test
    fun actionsDoWhatTheirToastsSay() {
        fun template() = screen.onGetTemplate() as NavigationTemplate
        // Destructured in strip order: library, play/pause, next, view mode.
        val (videos, play, next, mode) = template().actionStrip!!.actions
        // The mode action cycles: first the full map, then full video, each with its toast.
        mode.click()
        assertEquals(ScreenViewMode.FULL_MAP, state.currentViewMode)
        assertEquals("🗺️ Egypt Radar Map (Full Screen)", toasts.last())
        mode.click()
        assertEquals("🎬 Full Video Screen", toasts.last())

        // Next moves from the demo to the second queue entry, the local clip.
        next.click()
        assertEquals(CLIPS[0].uri, state.activeItem?.uri)
        // In web mode play/pause still flips isPlaying, once to paused and back.
        PridaLioPlayerController.openWebUrl("https://m.youtube.com", false)
        play.click()
        assertFalse(state.isPlaying)
        play.click()
        assertTrue(state.isPlaying)

        // Map action 1 toggles fullscreen navigation; its icon then changes to the split icon,
        // which undoes it.
        template().mapActionStrip!!.actions[1].click()
        assertTrue(state.isCarFullscreenNav)
        assertEquals("Full Screen Active • GPS Dismissed", toasts.last())
        val split = template().mapActionStrip!!.actions[1]
        assertEquals(R.drawable.ic_car_split, split.icon!!.icon!!.resId)
        split.click()
        assertFalse(state.isCarFullscreenNav)
        assertEquals("Split Screen Active • GPS Maps Allowed", toasts.last())

        // Map action 2 steps the aspect mode to FILL.
        template().mapActionStrip!!.actions[2].click()
        assertEquals(AspectRatioMode.FILL, state.aspectRatioMode)
        assertEquals("Aspect: Fill / Zoom • Fill Screen (No black bars)", toasts.last())
        // No navigation info until map action 3 switches the info panel on.
        assertNull(template().navigationInfo)
        template().mapActionStrip!!.actions[3].click()
        val info = template().navigationInfo as MessageInfo
        assertEquals(CLIPS[0].title, info.title.toString())
        assertTrue(info.text.toString().startsWith("Fill / Zoom • "))
        // The info text opens with the aspect label and ends with the speed and the number of
        // radars loaded.
        assertTrue(info.text.toString().endsWith(" • Speed: 0 km/h • 658 Egypt Radars Active"))

        val radar = RadarAlertManager.getInstance(RuntimeEnvironment.getApplication())
        val cam = radar.repository.getAllCameras().first()
        // A fix on a camera at 120 km/h raises an overspeed toast with distance 0m.
        radar.processLocationUpdate(cam.latitude, cam.longitude, 120, 0f)
        idle()
        assertEquals("🚨 OVERSPEED (${cam.speedLimit} km/h) in 0m - ${cam.road}", toasts.last())

        // The library action pushes the library root.
        videos.click()
        assertTrue(host.getCarService(ScreenManager::class.java).top is CarLibraryRootScreen)
    }

    @Test
    fun hostSurfaceAttachesThroughPresentationThatTakesTapsScrollsAndPinchesUntilDestroyed() {
        // Kept so the same container can be passed when the surface is destroyed.
        val surface = container()
        surfaceCallback.onSurfaceAvailable(surface)
        idle()
        val p = ShadowDialog.getLatestDialog() as CarVideoPresentation
        // The presentation shows as soon as the surface is attached.
        assertTrue(p.isShowing)
        // Robolectric draws no TextureView, so the test hands its SurfaceTexture over.
        p.textureView.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 480, 480)
        // With its texture delivered, the presentation still shows at 3000 ms, past the point
        // where the watchdog test sees it dismissed.
        idle(3000)
        assertTrue(p.isShowing)
        assertEquals("CAR", state.activeSurfaceTarget)
        // The display name is built from the container's width and height.
        assertEquals("Android Auto Display (800x480)", state.carDisplayName)

        // The tap point is the button's centre in window coordinates, passed through the surface
        // callback as a tap on the car screen.
        val at = IntArray(2).also { p.aspectBtn.getLocationInWindow(it) }
        surfaceCallback.onClick(at[0] + p.aspectBtn.width / 2f, at[1] + p.aspectBtn.height / 2f)
        idle()
        assertEquals(AspectRatioMode.FILL, state.aspectRatioMode)
        // Scrolling is forwarded to the map page as a panMap call with the same offsets.
        surfaceCallback.onScroll(12f, -8f)
        assertEquals("panMap(12.0, -8.0);", shadowOf(p.mapWebView).lastEvaluatedJavascript)
        // A scale factor above 1 leaves the aspect mode alone; 0.8 switches FILL to STRETCH.
        surfaceCallback.onScale(400f, 240f, 1.1f)
        assertEquals(AspectRatioMode.FILL, state.aspectRatioMode)
        surfaceCallback.onScale(400f, 240f, 0.8f)
        assertEquals(AspectRatioMode.STRETCH, state.aspectRatioMode)

        // Destroying the surface dismisses the presentation and clears the car display state.
        surfaceCallback.onSurfaceDestroyed(surface)
        idle()
        assertFalse(p.isShowing)
        assertFalse(state.isCarDisplayConnected)
        assertEquals("NONE", state.activeSurfaceTarget)

        // The host hands a new surface to the same screen, as after switching apps: radar toasts go on.
        surfaceCallback.onSurfaceAvailable(container())
        // The screen's radar listener survives the surface change, so toasts still follow fixes.
        idle()
        val cam = p.radarManager.repository.getAllCameras().first()
        p.radarManager.processLocationUpdate(cam.latitude, cam.longitude, 120, 0f)
        idle()
        assertEquals("🚨 OVERSPEED (${cam.speedLimit} km/h) in 0m - ${cam.road}", toasts.last())
    }

    @Test
    fun watchdogFallsBackToDirectAndTheSettingAndReloadChooseThePath() {
        // No texture is delivered here, so the watchdog runs out.
        val first = container()
        surfaceCallback.onSurfaceAvailable(first)
        idle()
        val p = ShadowDialog.getLatestDialog() as CarVideoPresentation
        // Still shown at 2400 ms but gone by 2800 ms; the controller then reports the direct
        // hardware path on the same surface.
        idle(2400)
        assertTrue(p.isShowing)
        idle(400)
        assertFalse(p.isShowing)
        assertEquals("Android Auto Direct HW (800x480)", state.carDisplayName)
        assertEquals("CAR", state.activeSurfaceTarget)

        // A render mode reload builds a new presentation within 200 ms rather than reshowing the
        // old one.
        PridaLioPlayerController.requestCarRenderModeReload()
        idle(200)
        val reloaded = ShadowDialog.getLatestDialog() as CarVideoPresentation
        assertNotSame(p, reloaded)
        assertTrue(reloaded.isShowing)

        val repo = StreamRepository(RuntimeEnvironment.getApplication())
        // With direct mode saved, a new 1024x600 surface shows no dialog: the latest dialog is
        // still the reloaded one, now hidden.
        repo.saveSettings(repo.getSettings().copy(directCarSurfaceMode = true))
        surfaceCallback.onSurfaceDestroyed(first)
        surfaceCallback.onSurfaceAvailable(container(1024, 600))
        idle()
        assertFalse(reloaded.isShowing)
        assertSame(reloaded, ShadowDialog.getLatestDialog())
        assertEquals("Android Auto Direct HW (1024x600)", state.carDisplayName)
        assertEquals("CAR", state.activeSurfaceTarget)
    }

    @Test
    fun presentationShowsTitleButtonsStatusAndLayoutOfTheState() {
        // Rendering is driven with hand-made states, so no playback is needed.
        val p = attachPresentation()
        val render = PlayerStateRenderer(p)::render
        val clip = CLIPS[0]
        render(PlayerUiState(activeItem = clip, isPlaying = true, aspectRatioMode = AspectRatioMode.FIT, errorMessage = "Source error", isBuffering = true))
        // An error message is shown in the status line even while buffering.
        assertEquals(listOf(clip.title, "⏸", "Fit Screen", "Source error"), listOf(p.titleText, p.playPauseBtn, p.aspectBtn, p.statusText).map { it.text.toString() })
        assertEquals(View.VISIBLE, p.statusText.visibility)
        // Buffering without playing shows the play symbol and a buffering status; with neither,
        // the status line is hidden.
        render(PlayerUiState(activeItem = clip, isBuffering = true))
        assertEquals("▶", p.playPauseBtn.text.toString())
        assertEquals("Buffering ${clip.title}...", p.statusText.text.toString())
        render(PlayerUiState(activeItem = clip))
        assertEquals(View.GONE, p.statusText.visibility)

        val video = p.textureView.parent as View
        val map = p.mapWebView!!.parent as View
        // Split mode gives the video 480 and the map 320 of the 800 px width.
        assertEquals(listOf(480, 320), listOf(video.layoutParams.width, map.layoutParams.width))
        assertEquals(View.VISIBLE, map.visibility)
        // Full video widens the video to match its parent and hides the map; full map does the
        // reverse and hides the web container.
        render(PlayerUiState(currentViewMode = ScreenViewMode.FULL_VIDEO))
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, video.layoutParams.width)
        assertEquals(View.GONE, map.visibility)
        render(PlayerUiState(currentViewMode = ScreenViewMode.FULL_MAP))
        assertEquals(listOf(ViewGroup.LayoutParams.MATCH_PARENT, View.VISIBLE), listOf(map.layoutParams.width, map.visibility))
        assertEquals(View.GONE, p.webContainer.visibility)
    }

    @Test
    fun presentationWebPageLoadsOncePerUrlAndModeBlocksAdsFollowsIntentsAndShowsFullscreenVideo() {
        // Opening a URL loads it into the first child of the web container and prefixes the title
        // with a globe.
        val p = attachPresentation()
        val url = "https://m.youtube.com/watch?v=a"
        PridaLioPlayerController.openWebUrl(url, false)
        idle()
        val wv = p.webContainer.getChildAt(0) as WebView
        val web = shadowOf(wv)
        assertEquals(url, web.lastLoadedUrl)
        assertEquals("🌐 $url", p.titleText.text.toString())
        assertEquals(View.VISIBLE, p.webContainer.visibility)
        // The marker makes any reload visible: if the page were loaded again it would replace the
        // marker.
        wv.loadUrl("about:marker") // a second load of the page would replace it
        // Play/pause in web mode pauses the page's video through JavaScript and does not reload.
        PridaLioPlayerController.togglePlayPause(RuntimeEnvironment.getApplication())
        idle()
        assertEquals("about:marker", web.lastLoadedUrl)
        assertTrue(web.lastEvaluatedJavascript.contains("v.pause()"))
        // Switching the same URL to desktop mode does reload, now with the desktop user agent.
        PridaLioPlayerController.openWebUrl(url, true)
        idle()
        assertEquals(url, web.lastLoadedUrl)
        assertEquals(CarVideoPresentation.DESKTOP_USER_AGENT, wv.settings.userAgentString)

        // Ad hosts get an empty response while the blocker is on; other requests and, once the
        // setting is off, ad hosts too get null, so the WebView loads them. The setting is read on
        // each request.
        val client = web.webViewClient
        assertEquals(0, client.shouldInterceptRequest(wv, request("https://ad.doubleclick.net/ad.js"))!!.data.available())
        assertNull(client.shouldInterceptRequest(wv, request("https://m.youtube.com/feed")))
        val repo = StreamRepository(RuntimeEnvironment.getApplication())
        repo.saveSettings(repo.getSettings().copy(adBlockerInWebView = false))
        assertNull(client.shouldInterceptRequest(wv, request("https://ad.doubleclick.net/ad.js")))
        // An intent link with a browser fallback loads the decoded fallback URL; market links are
        // consumed; plain https links are left to the WebView.
        val intent = "intent://watch#Intent;scheme=vnd.youtube;S.browser_fallback_url=https%3A%2F%2Fm.youtube.com%2Fwatch%3Fv%3Db;end"
        assertTrue(client.shouldOverrideUrlLoading(wv, request(intent)))
        assertEquals("https://m.youtube.com/watch?v=b", web.lastLoadedUrl)
        assertTrue(client.shouldOverrideUrlLoading(wv, request("market://details?id=x")))
        assertFalse(client.shouldOverrideUrlLoading(wv, request("https://m.youtube.com/")))

        // A second custom view while one is shown does not replace it; the list ends with "second"
        // before "first", and hiding brings the web container back.
        val chrome = web.webChromeClient
        val hidden = mutableListOf<String>()
        val fullscreenVideo = View(p.context)
        chrome.onShowCustomView(fullscreenVideo) { hidden += "first" }
        chrome.onShowCustomView(View(p.context)) { hidden += "second" }
        assertSame(fullscreenVideo, p.fullscreenContainer.getChildAt(0))
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(p.fullscreenContainer.visibility, p.webContainer.visibility))
        chrome.onHideCustomView()
        assertEquals(listOf("second", "first"), hidden)
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(p.fullscreenContainer.visibility, p.webContainer.visibility))
    }

    @Test
    fun presentationFeedsTheMapCamerasLocationAlertAndSpeedBadge() {
        // The map page loads on attach and receives all cameras through its JavaScript bridge as a
        // JSON array.
        val p = attachPresentation()
        val map = shadowOf(p.mapWebView)
        assertEquals(CarVideoPresentation.MAP_PAGE_URL, map.lastLoadedUrl)
        val cameras = (map.getJavascriptInterface(CarVideoPresentation.CAMERAS_BRIDGE_NAME) as MapCamerasBridge).getCamerasJson()
        assertEquals(p.radarManager.repository.getAllCameras().size, JSONArray(cameras).length())
        map.webViewClient.onPageFinished(p.mapWebView, CarVideoPresentation.MAP_PAGE_URL)
        // When the page finishes, a start position is sent before any fix has arrived.
        assertTrue(map.lastEvaluatedJavascript.startsWith("updateUserLocation(30.0444, 31.2357, 0, "))

        // A fix is passed to the map as updateUserLocation, and the badge shows the speed.
        p.radarManager.processLocationUpdate(1.5, 2.5, 40, 90f)
        idle()
        assertEquals("updateUserLocation(1.5, 2.5, 40, 90.0);", map.lastEvaluatedJavascript)
        assertEquals("40 km/h", p.speedBadge.text.toString())
        val cam = p.radarManager.repository.getAllCameras().first()
        // Overspeed sends updateAlert with the limit, distance and road, and turns the badge red
        // with the speed and the limit.
        p.radarManager.processLocationUpdate(cam.latitude, cam.longitude, 120, 0f)
        idle()
        assertEquals("updateAlert(true, '🚨 OVERSPEED DETECTED', '${cam.speedLimit} km/h in 0 m • ${cam.road}', true);", map.lastEvaluatedJavascript)
        assertEquals("🚨 120km/h (${cam.speedLimit})", p.speedBadge.text.toString())
        assertEquals(Color.parseColor("#FF5252"), p.speedBadge.currentTextColor)
        // A fix away from cameras clears the alert on the map.
        p.radarManager.processLocationUpdate(1.5, 2.5, 50, 0f)
        idle()
        assertEquals("updateAlert(false, '', '', false);", map.lastEvaluatedJavascript)
    }

    /**
     * A minimal main-frame GET request with a gesture and no headers, enough for the client's URL
     * checks.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }
}

/** A local pick and two custom streams stored before each session; none of them is played for real. */
internal val CLIPS = listOf("local", "a", "b").map {
    // Ids clip_local, clip_a and clip_b; only clip_a is a favourite. The asset uris are never
    // opened.
    VideoItem("clip_$it", "Clip $it", "Test clip", "asset:///car_clip_$it.mp4", VideoSourceType.LOCAL_FILE, isFavorite = it == "a")
}

/**
 * Clears the singletons an earlier test left behind, stores the clips and starts a session of
 * PridaLioCarAppService through the test host, resumed.
 */
internal fun startCarSession(): TestCarContext {
    // Clears each manager singleton's INSTANCE field through reflection, so each session builds
    // fresh managers.
    for (singleton in listOf(RadarAlertManager::class.java, DrivingGamificationManager::class.java)) {
        singleton.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }
    // Resets the controller's state flow directly to a blank state, dropping any queue or mode
    // left by an earlier test.
    PridaLioPlayerController._state.value = PlayerUiState()
    val app = RuntimeEnvironment.getApplication()
    val repo = StreamRepository(app)
    // The first clip is stored as a picked local video, the others as custom streams.
    repo.addPickedLocalVideo(CLIPS[0])
    // The demo's id brings it back to the bundled video, so it adds no second entry.
    repo.saveCustomStreams(listOf(repo.getBuiltInOfflineDemoVideo().copy(uri = "rawresource:///0")) + CLIPS.drop(1))
    // The host context whose services the screens and the tests share.
    val host = TestCarContext.createCarContext(app)
    // The host's own lifecycle drives its ScreenManager, so pushed screens are created and popped ones destroyed.
    host.lifecycleOwner.registry.currentState = Lifecycle.State.RESUMED
    // Runs the service's session up to RESUMED, which creates the video screen as the first one on
    // the stack.
    SessionController(PridaLioCarAppService().onCreateSession(), host, Intent()).moveToState(Lifecycle.State.RESUMED)
    // Lets the session's posted work run, such as queueing the stored videos, before tests read
    // the state.
    idle()
    return host
}

/**
 * Detaches any car surface and releases the player without clearing the controller state, which
 * startCarSession resets.
 */
internal fun stopCarSession() {
    PridaLioPlayerController.detachCarSurface(null)
    PridaLioPlayerController.releasePlayerOnly()
    idle()
}

/**
 * Advances the main looper's clock by ms and runs every task due by then; 0 runs only what is due
 * now.
 */
internal fun idle(ms: Long = 0) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}

/**
 * Relies on the interface's default methods, so click results are ignored.
 */
private val done = object : OnDoneCallback {}

/**
 * Clicks the way the host does; !! fails when the action has no click listener.
 */
internal fun Action.click() = onClickDelegate!!.sendClick(done)

/**
 * Same as the action helper, for list rows.
 */
internal fun Row.click() = onClickDelegate!!.sendClick(done)

/**
 * Fails with a cast error unless the screen's template is a ListTemplate with a single list of
 * rows.
 */
internal fun Screen.rows(): List<Row> =
    (onGetTemplate() as androidx.car.app.model.ListTemplate).singleList!!.items.map { it as Row }
