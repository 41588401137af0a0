/*
 * Renders video on the Android Auto car surface in one of two ways: it wraps the surface in a
 * VirtualDisplay that hosts a CarVideoPresentation, or it hands the raw surface straight to
 * PridaLioPlayerController. Host surface callbacks feed attachCarDisplay, which runs as a single
 * cancellable switchJob on screenScope. That job tries the presentation path first, then arms a
 * watchdog that falls back to direct mode if the presentation never reports a video surface. The
 * attached surface, its size, usingDirectSurface and carPresentation record what is live, so
 * repeated callbacks can be skipped and later attaches can detach the previous path first. The
 * init block wires controller hooks and a radar toast collector, and onGetTemplate builds the
 * NavigationTemplate with playback, view-mode, aspect and info actions.
 */
package com.pridalio.car.auto

import android.content.Context
import android.graphics.Rect
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.view.Surface
import androidx.car.app.AppManager
import androidx.car.app.CarContext
import androidx.car.app.CarToast
import androidx.car.app.Screen
import androidx.car.app.SurfaceCallback
import androidx.car.app.SurfaceContainer
import androidx.car.app.model.Action
import androidx.car.app.model.ActionStrip
import androidx.car.app.model.CarIcon
import androidx.car.app.model.Template
import androidx.car.app.navigation.NavigationManager
import androidx.car.app.navigation.NavigationManagerCallback
import androidx.car.app.navigation.model.MessageInfo
import androidx.car.app.navigation.model.NavigationTemplate
import androidx.core.graphics.drawable.IconCompat
import com.pridalio.car.R
import com.pridalio.car.data.StreamRepository
import com.pridalio.car.diag.DiagnosticsLogger
import com.pridalio.car.model.AspectRatioMode
import com.pridalio.car.model.ScreenViewMode
import com.pridalio.car.player.PridaLioPlayerController
import com.pridalio.car.radar.RadarAlertManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The repository supplies the directCarSurfaceMode setting read on each attach, and it is passed
 * on to the presentation and the library screen.
 */
class PridaLioCarVideoScreen(
    carContext: CarContext,
    private val repository: StreamRepository
) : Screen(carContext), SurfaceCallback {

    private val displayManager = carContext.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    /**
     * carVirtualDisplay and carPresentation are set together on the presentation path and cleared
     * together by releaseCarVirtualDisplay. syncSurfaceMode treats either one being null as having
     * no presentation attached.
     */
    private var carVirtualDisplay: VirtualDisplay? = null
    private var carPresentation: CarVideoPresentation? = null

    /**
     * Holds the latest container from the host even when the attach is skipped, so
     * reloadCarRenderer and syncSurfaceMode can reattach later; it is cleared in
     * onSurfaceDestroyed.
     */
    private var activeSurfaceContainer: SurfaceContainer? = null
    /**
     * These record the surface and size of the last attach that passed the validity check after
     * any delay. onSurfaceAvailable compares against them to skip a redundant reattach.
     */
    private var attachedRawSurface: Surface? = null
    private var attachedWidth = 0
    private var attachedHeight = 0
    private var attachedDpi = 0

    /**
     * Set once the raw surface has been handed to the controller. attachCarDisplay uses it to
     * detach that surface before switching, and syncSurfaceMode uses it to avoid reattaching.
     */
    private var usingDirectSurface = false
    /**
     * Filled by onVisibleAreaChanged, or by onStableAreaChanged only while still null, and reset
     * when the surface is destroyed.
     */
    private var lastVisibleArea: Rect? = null

    /**
     * Only one attach is in flight at a time, because every attachCarDisplay call cancels both
     * jobs before launching a new switch.
     */
    private var switchJob: Job? = null
    private var watchdogJob: Job? = null

    /**
     * Throttle radar toasts per camera; see the cooldown check in the collector below.
     */
    private var lastToastTimeMs = 0L
    private var lastToastCamId: String? = null

    /**
     * Mirrors the last successful navigationStarted or navigationEnded call, and chooses the icon
     * and action of the fullscreen button.
     */
    private var isNavigatingFullscreen = false
    private var showCarDetailsOverlay = false
    private val radarManager = RadarAlertManager.getInstance(carContext.applicationContext)
    /**
     * Runs on Main.immediate with a SupervisorJob, so a failing switch or watchdog job does not
     * cancel the scope for later attaches.
     */
    private val screenScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Set by the presentation's onSurfaceReady callback and read by the watchdog; both flags are
     * reset at the start of every attach and on destroy.
     */
    private var presentationVideoSurfaceReady = false
    private var presentationFirstFrameRendered = false

    companion object {
        /**
         * The presentation flag allows a Presentation to be shown on the virtual display, and
         * OWN_CONTENT_ONLY keeps other displays' content from being mirrored onto it.
         */
        private const val VIRTUAL_DISPLAY_FLAGS = DisplayManager.VIRTUAL_DISPLAY_FLAG_PRESENTATION or
                DisplayManager.VIRTUAL_DISPLAY_FLAG_OWN_CONTENT_ONLY
    }

    private var navManager: NavigationManager? = null
    private var radarJob: Job? = null

    /**
     * Each registration has its own try block, so a failure in one still lets the later hooks and
     * the radar collector be set up.
     */
    init {
        // Register AA surface callback; a failure is logged instead of thrown.
        try {
            carContext.getCarService(AppManager::class.java).setSurfaceCallback(this)
        } catch (e: Exception) {
            DiagnosticsLogger.logError(
                "CarAppService",
                "setSurfaceCallback failed — AA surface will never attach",
                e
            )
        }
        try {
            navManager = carContext.getCarService(NavigationManager::class.java)
            // When the host stops navigation, the flag and controller state are reset and the
            // template is rebuilt, without calling navigationEnded, since the host already ended it.
            navManager?.setNavigationManagerCallback(object : NavigationManagerCallback {
                override fun onStopNavigation() {
                    isNavigatingFullscreen = false
                    PridaLioPlayerController.updateFullscreenNavigationState(false)
                    invalidate()
                }

                override fun onAutoDriveEnabled() {}
            })
        } catch (e: Exception) {
            DiagnosticsLogger.logError("CarAppService", "NavigationManager init failed", e)
        }

        // These hooks let the controller drive this screen: switching between fullscreen and
        // split, re-checking the surface mode, or forcing a delayed full reattach.
        PridaLioPlayerController.setOnRequestFullscreenNavigation {
            startFullscreenNavigation(true)
            invalidate()
        }
        PridaLioPlayerController.setOnRequestSplitScreenNavigation {
            stopFullscreenNavigation(true)
            invalidate()
        }

        PridaLioPlayerController.setOnCarScreenInvalidate {
            syncSurfaceMode()
        }

        PridaLioPlayerController.setOnRequestCarRenderModeReload {
            reloadCarRenderer()
        }

        try {
            radarManager.startTracking()
            startRadarToasts()
        } catch (_: Exception) {}
    }

    /**
     * Collected on its own Main scope rather than screenScope. It is cancelled in
     * onSurfaceDestroyed and started again by the next onSurfaceAvailable.
     */
    private fun startRadarToasts() {
        radarJob = CoroutineScope(Dispatchers.Main).launch {
            radarManager.activeAlert.collect { alert ->
                if (alert != null) {
                    val now = System.currentTimeMillis()
                    // A toast is shown when the cooldown has elapsed or the camera id changed.
                    // For example, a non-overspeed alert for one camera toasts at t=0, is
                    // skipped at t=7000 ms and toasts again at t=10000 ms, while an alert for
                    // a different camera at t=1000 ms toasts at once.
                    val cooldown = if (alert.isOverspeed) 5000L else 10000L
                    if (now - lastToastTimeMs >= cooldown || lastToastCamId != alert.camera.id) {
                        lastToastTimeMs = now
                        lastToastCamId = alert.camera.id
                        val icon = if (alert.isOverspeed) "🚨 OVERSPEED" else "⚠️ RADAR"
                        // The distance is truncated by toInt, so 349.8 m shows as 349m.
                        val msg = "$icon (${alert.camera.speedLimit} km/h) in ${alert.distanceMeters.toInt()}m - ${alert.camera.road}"
                        try {
                            CarToast.makeText(carContext, msg, CarToast.LENGTH_LONG).show()
                        } catch (_: Exception) {}
                    }
                }
            }
        }
    }

    /**
     * Tells the host that this app is navigating. The flag and controller state change only if
     * that call did not throw, and the caller must invalidate to redraw the button icon.
     */
    fun startFullscreenNavigation(showToast: Boolean = true) {
        try {
            navManager?.navigationStarted()
            isNavigatingFullscreen = true
            PridaLioPlayerController.updateFullscreenNavigationState(true)
            if (showToast) {
                CarToast.makeText(carContext, "Full Screen Active • GPS Dismissed", CarToast.LENGTH_SHORT).show()
            }
        } catch (_: Exception) {}
    }

    /**
     * Mirror of startFullscreenNavigation: it ends navigation with the host and lets the
     * controller return to split mode.
     */
    fun stopFullscreenNavigation(showToast: Boolean = true) {
        try {
            navManager?.navigationEnded()
            isNavigatingFullscreen = false
            PridaLioPlayerController.updateFullscreenNavigationState(false)
            if (showToast) {
                CarToast.makeText(carContext, "Split Screen Active • GPS Maps Allowed", CarToast.LENGTH_SHORT).show()
            }
        } catch (_: Exception) {}
    }

    override fun onSurfaceAvailable(surfaceContainer: SurfaceContainer) {
        val surface = surfaceContainer.surface
        // A null or already invalid surface is ignored entirely, so the previous container and
        // attach state stay as they were.
        if (surface == null || !surface.isValid) {
            DiagnosticsLogger.logError(
                "Surface",
                "onSurfaceAvailable delivered NULL/invalid surface from AA host"
            )
            return
        }
        // Radar toasts stopped by onSurfaceDestroyed start again with the new surface.
        if (radarJob == null) startRadarToasts()
        // Zero or negative sizes from the host fall back to 1280x720 at 160 dpi; the same defaults
        // are used in reloadCarRenderer and syncSurfaceMode.
        val width = surfaceContainer.width.takeIf { it > 0 } ?: 1280
        val height = surfaceContainer.height.takeIf { it > 0 } ?: 720
        val dpi = surfaceContainer.dpi.takeIf { it > 0 } ?: 160

        // Log every surface-available event.
        DiagnosticsLogger.logInfo(
            "Surface",
            "AA surface available: ${width}x${height} @${dpi}dpi (sameSurface=${surface === attachedRawSurface})"
        )

        // A reattach is skipped only for the same Surface object at the same width and height
        // while a presentation or direct attach is live; a change in dpi alone does not trigger
        // one. For example, the same surface resent at 1280x720 with direct mode active is a no-op
        // apart from storing the container.
        val sameSurface = surface === attachedRawSurface &&
                width == attachedWidth &&
                height == attachedHeight &&
                (carPresentation != null || usingDirectSurface)

        // The container is stored before the early return, so later reloads and syncs use the
        // newest one.
        activeSurfaceContainer = surfaceContainer
        if (sameSurface) return

        // A delayed attach is used when the same Surface object comes back with a new size or with
        // nothing live, giving the old display 180 ms to release before the surface is reused.
        attachCarDisplay(surface, width, height, dpi, waitBeforeAttach = surface === attachedRawSurface)
    }

    /**
     * The controller receives the area first, then syncSurfaceMode reattaches if nothing is
     * currently live.
     */
    override fun onVisibleAreaChanged(visibleArea: Rect) {
        lastVisibleArea = visibleArea
        PridaLioPlayerController.updateCarVisibleArea(visibleArea)
        syncSurfaceMode()
    }

    override fun onStableAreaChanged(stableArea: Rect) {
        if (lastVisibleArea == null) {
            lastVisibleArea = stableArea
            PridaLioPlayerController.updateCarVisibleArea(stableArea)
            syncSurfaceMode()
        }
    }

    /**
     * Teardown order matters: pending switch and watchdog jobs are cancelled first so they cannot
     * attach to the dead surface. Then navigation is ended, the virtual display is released, the
     * controller is detached, and all attach state is reset so the next onSurfaceAvailable starts
     * fresh.
     */
    override fun onSurfaceDestroyed(surfaceContainer: SurfaceContainer) {
        val destroyedSurface = surfaceContainer.surface
        watchdogJob?.cancel()
        watchdogJob = null
        switchJob?.cancel()
        switchJob = null
        radarJob?.cancel()
        radarJob = null
        try {
            if (isNavigatingFullscreen) {
                navManager?.navigationEnded()
                isNavigatingFullscreen = false
                PridaLioPlayerController.updateFullscreenNavigationState(false)
            }
        } catch (_: Exception) {}

        releaseCarVirtualDisplay()
        PridaLioPlayerController.detachCarSurface(destroyedSurface)
        PridaLioPlayerController.detachCarSurface(null)
        PridaLioPlayerController.updateCarConnection(false, "Disconnected")
        activeSurfaceContainer = null
        attachedRawSurface = null
        attachedWidth = 0
        attachedHeight = 0
        attachedDpi = 0
        usingDirectSurface = false
        presentationVideoSurfaceReady = false
        presentationFirstFrameRendered = false
        lastVisibleArea = null
    }

    /**
     * Unlike onSurfaceAvailable, this skips the sameSurface check and always forces a full
     * detach-and-reattach on the stored container, with the 180 ms delay because the surface is
     * being reused.
     */
    private fun reloadCarRenderer() {
        val sc = activeSurfaceContainer ?: return
        val s = sc.surface ?: return
        if (!s.isValid) return
        val w = sc.width.takeIf { it > 0 } ?: 1280
        val h = sc.height.takeIf { it > 0 } ?: 720
        val dpi = sc.dpi.takeIf { it > 0 } ?: 160
        attachCarDisplay(s, w, h, dpi, waitBeforeAttach = true)
    }

    /**
     * Pushes the visible area, then attaches only when neither path is live. While an attach is
     * still pending, both checks pass, so a call here cancels and restarts that switch with no
     * delay.
     */
    private fun syncSurfaceMode(
        sc: SurfaceContainer? = activeSurfaceContainer,
        s: Surface? = activeSurfaceContainer?.surface
    ) {
        if (sc == null || s == null || !s.isValid) return
        val w = sc.width.takeIf { it > 0 } ?: 1280
        val h = sc.height.takeIf { it > 0 } ?: 720
        val dpi = sc.dpi.takeIf { it > 0 } ?: 160
        lastVisibleArea?.let { PridaLioPlayerController.updateCarVisibleArea(it) }
        if (carVirtualDisplay == null || carPresentation == null) {
            if (!usingDirectSurface) {
                attachCarDisplay(s, w, h, dpi, waitBeforeAttach = false)
            }
        }
    }

    private fun attachCarDisplay(
        surface: Surface,
        width: Int,
        height: Int,
        dpi: Int,
        waitBeforeAttach: Boolean
    ) {
        // Cancelling both jobs first keeps an older attach or watchdog from tearing down or
        // replacing the new one after it starts.
        watchdogJob?.cancel()
        watchdogJob = null
        switchJob?.cancel()
        // Read once per call, so a change to the setting takes effect on the next attach.
        val useDirectMode = repository.getSettings().directCarSurfaceMode

        switchJob = screenScope.launch {
            // The previous path is released before anything else, so the surface is never held by
            // both a VirtualDisplay and the controller at the same time.
            releaseCarVirtualDisplay()
            if (usingDirectSurface) {
                PridaLioPlayerController.detachCarSurface(attachedRawSurface)
                usingDirectSurface = false
            }
            presentationVideoSurfaceReady = false
            presentationFirstFrameRendered = false
            if (waitBeforeAttach) {
                // If a newer attach cancels this job during the delay, it ends here without
                // touching any state.
                delay(180)
            }

            // The host may have destroyed the surface during the delay; in that case nothing is
            // recorded.
            if (!surface.isValid) return@launch

            // The attach is recorded before its outcome is known. The sameSurface check also
            // requires a live path, so a failed attempt does not block a retry with the same
            // surface.
            attachedRawSurface = surface
            attachedWidth = width
            attachedHeight = height
            attachedDpi = dpi

            if (useDirectMode) {
                attachDirectHardwareSurface(surface, width, height)
                return@launch
            }

            // Try the VirtualDisplay + Presentation path first. After a successful attach a
            // 2.5s watchdog checks that the Presentation reported its video surface; if not,
            // it is torn down and the direct hardware surface is used instead.
            var success = false
            try {
                // The virtual display renders into the car surface; the result may be null, and it
                // is stored either way so the fallback release can clean it up.
                val vd = displayManager.createVirtualDisplay(
                    "PridaLioCarDisplay",
                    width,
                    height,
                    dpi,
                    surface,
                    VIRTUAL_DISPLAY_FLAGS
                )
                carVirtualDisplay = vd
                val presentationDisplay = vd?.display

                if (presentationDisplay != null) {
                    // The callbacks only flip flags; the watchdog below reads
                    // presentationVideoSurfaceReady.
                    val presentation = CarVideoPresentation(
                        carContext, presentationDisplay, repository, width, height,
                        onSurfaceReady = { presentationVideoSurfaceReady = true },
                        onFrameRendered = { presentationFirstFrameRendered = true }
                    )
                    presentation.show()
                    carPresentation = presentation
                    success = true
                    DiagnosticsLogger.logInfo(
                        "CarDisplay",
                        "VirtualDisplay + Presentation attached OK (${width}x${height})"
                    )
                    PridaLioPlayerController.updateCarConnection(
                        true,
                        "Android Auto Display (${width}x${height})"
                    )
                } else {
                    // No display from the virtual display — treat as failure.
                    DiagnosticsLogger.logError(
                        "CarDisplay",
                        "createVirtualDisplay returned null — falling back to Direct Hardware Surface"
                    )
                }
            } catch (e: Exception) {
                DiagnosticsLogger.logError(
                    "CarDisplay",
                    "VirtualDisplay/Presentation failed — falling back to Direct Hardware Surface",
                    e
                )
            }
            // Watchdog timing: the presentation is shown at t=0, and if onSurfaceReady has not
            // fired by t=2500 ms it is released. After another 180 ms, around t=2680 ms, the
            // direct surface is attached, provided the surface is still valid.
            if (success) {
                // Watchdog: if the Presentation never reports a video surface in 2.5s,
                // tear it down and use the direct path with the parent AA window surface.
                watchdogJob = screenScope.launch {
                    delay(2500)
                    // The carPresentation check skips the fallback if the presentation has already
                    // been released by another path.
                    if (carPresentation != null
                        && !presentationVideoSurfaceReady
                        && surface.isValid
                    ) {
                        DiagnosticsLogger.logInfo(
                            "CarDisplay",
                            "Presentation TextureView did not produce surface in 2.5s — falling back to Direct Hardware Surface"
                        )
                        releaseCarVirtualDisplay()
                        delay(180)
                        if (surface.isValid) {
                            attachDirectHardwareSurface(surface, width, height)
                        }
                    }
                }
            } else {
                // Fallback: direct hardware surface.
                releaseCarVirtualDisplay()
                delay(150)
                if (surface.isValid) {
                    attachDirectHardwareSurface(surface, width, height)
                }
            }
        }
    }

    private fun attachDirectHardwareSurface(surface: Surface, width: Int, height: Int) {
        // The flag is set before the handoff so the next attach and syncSurfaceMode know a raw
        // surface is held by the controller.
        usingDirectSurface = true
        DiagnosticsLogger.logInfo("CarDisplay", "Attaching Direct Hardware Surface (${width}x${height})")
        PridaLioPlayerController.attachCarSurface(
            carContext,
            surface,
            "Android Auto Direct HW (${width}x${height})",
            width,
            height
        )
    }

    /**
     * The presentation is dismissed before the display it lives on is released. Each step swallows
     * its own exception, so both fields are always cleared and repeated calls are harmless.
     */
    private fun releaseCarVirtualDisplay() {
        try {
            carPresentation?.dismiss()
        } catch (_: Exception) {}
        carPresentation = null
        try {
            carVirtualDisplay?.release()
        } catch (_: Exception) {}
        carVirtualDisplay = null
    }

    override fun onClick(x: Float, y: Float) {
        // Taps and scrolls reach only the presentation; in direct mode carPresentation is null and
        // they are dropped.
        carPresentation?.dispatchCarTap(x, y)
    }

    override fun onScroll(distanceX: Float, distanceY: Float) {
        carPresentation?.dispatchCarScroll(distanceX, distanceY)
    }

    override fun onScale(focusX: Float, focusY: Float, scaleFactor: Float) {
        val state = PridaLioPlayerController.state.value
        // Each onScale callback whose factor differs from 1 by more than 0.15 cycles the aspect
        // ratio once. For example, 1.2 or 0.8 triggers a cycle while 1.1 does not, and scaling is
        // ignored in web mode.
        if (!state.isWebMode && Math.abs(scaleFactor - 1.0f) > 0.15f) {
            PridaLioPlayerController.cycleAspectRatio()
        }
    }

    /**
     * Rebuilt on every invalidate, so the fullscreen icon and info line reflect the current flags
     * and controller state.
     */
    override fun onGetTemplate(): Template {
        val iconFolder = CarIcon.Builder(
            IconCompat.createWithResource(carContext, R.drawable.ic_car_list)
        ).build()

        val iconPlay = CarIcon.Builder(
            IconCompat.createWithResource(carContext, R.drawable.ic_car_play)
        ).build()

        val iconSkip = CarIcon.Builder(
            IconCompat.createWithResource(carContext, R.drawable.ic_car_next)
        ).build()

        val iconWeb = CarIcon.Builder(
            IconCompat.createWithResource(carContext, R.drawable.ic_car_web)
        ).build()

        val iconAspect = CarIcon.Builder(
            IconCompat.createWithResource(carContext, R.drawable.ic_car_aspect)
        ).build()

        val iconInfo = CarIcon.Builder(
            IconCompat.createWithResource(carContext, R.drawable.ic_car_info)
        ).build()

        val mainActionStrip = ActionStrip.Builder()
            .addAction(
                Action.Builder()
                    .setTitle("Videos")
                    .setIcon(iconFolder)
                    .setOnClickListener {
                        // Pushes the library browser on top of this screen; this screen stays on
                        // the stack underneath.
                        screenManager.push(CarLibraryRootScreen(carContext, repository))
                    }
                    .build()
            )
            .addAction(
                Action.Builder()
                    .setIcon(iconPlay)
                    .setOnClickListener {
                        PridaLioPlayerController.togglePlayPause(carContext.applicationContext)
                    }
                    .build()
            )
            .addAction(
                Action.Builder()
                    .setIcon(iconSkip)
                    .setOnClickListener {
                        PridaLioPlayerController.playNext(carContext.applicationContext)
                    }
                    .build()
            )
            .addAction(
                Action.Builder()
                    .setIcon(
                        CarIcon.Builder(
                            IconCompat.createWithResource(carContext, R.drawable.ic_car_map)
                        ).build()
                    )
                    .setOnClickListener {
                        // cycleViewMode returns the mode it switched to, and the when is
                        // exhaustive over ScreenViewMode, so a new mode must be given a message
                        // here.
                        val next = PridaLioPlayerController.cycleViewMode()
                        val msg = when (next) {
                            ScreenViewMode.SPLIT_SCREEN -> "🔀 Split Screen (Video + Egypt Radar Map)"
                            ScreenViewMode.FULL_VIDEO -> "🎬 Full Video Screen"
                            ScreenViewMode.FULL_MAP -> "🗺️ Egypt Radar Map (Full Screen)"
                            ScreenViewMode.BROWSE -> "🔀 Split Screen"
                            ScreenViewMode.WEB_BROWSER -> "🌐 YouTube & Web Mode"
                            ScreenViewMode.DRIVE_ARCADE -> "🏎️ Drive Arcade HUD"
                        }
                        CarToast.makeText(carContext, msg, CarToast.LENGTH_SHORT).show()
                    }
                    .build()
            )
            .build()

        val fullScreenAction = Action.Builder()
            .setIcon(
                CarIcon.Builder(
                    IconCompat.createWithResource(
                        carContext,
                        if (isNavigatingFullscreen) R.drawable.ic_car_split else R.drawable.ic_car_fullscreen
                    )
                ).build()
            )
            .setOnClickListener {
                // Toggles based on the current flag and then invalidates so the template is
                // rebuilt with the other icon.
                if (isNavigatingFullscreen) {
                    stopFullscreenNavigation(true)
                } else {
                    startFullscreenNavigation(true)
                }
                invalidate()
            }
            .build()

        val aspectAction = Action.Builder()
            .setIcon(iconAspect)
            .setOnClickListener {
                // cycleAspectRatio returns the new mode, which picks the description in the toast;
                // toast failures are ignored.
                val next = PridaLioPlayerController.cycleAspectRatio()
                try {
                    CarToast.makeText(
                        carContext,
                        "Aspect: ${next.label} • ${
                            when (next) {
                                AspectRatioMode.FIT -> "Fit Original Ratio"
                                AspectRatioMode.FILL -> "Fill Screen (No black bars)"
                                AspectRatioMode.STRETCH -> "100% Full Width Stretched"
                                AspectRatioMode.ULTRAWIDE -> "21:9 Cinema Screen"
                            }
                        }",
                        CarToast.LENGTH_SHORT
                    ).show()
                } catch (_: Exception) {}
            }
            .build()

        val infoOverlayAction = Action.Builder()
            .setIcon(iconInfo)
            .setOnClickListener {
                // Only flips the flag; the info line is built in onGetTemplate on the next
                // rebuild.
                showCarDetailsOverlay = !showCarDetailsOverlay
                invalidate()
            }
            .build()

        // Action.PAN in the map action strip lets the user enter pan mode, in which the host
        // delivers onScroll events.
        val mapActionStrip = ActionStrip.Builder()
            .addAction(Action.PAN)
            .addAction(fullScreenAction)
            .addAction(aspectAction)
            .addAction(infoOverlayAction)
            .build()

        val navigationBuilder = NavigationTemplate.Builder()
            .setActionStrip(mainActionStrip)
            .setMapActionStrip(mapActionStrip)

        if (showCarDetailsOverlay) {
            val state = PridaLioPlayerController.state.value
            // Falls back to a web or generic title when nothing is playing.
            val title = state.activeItem?.title ?: if (state.isWebMode) "Web / YouTube Mode" else "PridaLio Video"
            val aspectLabel = state.aspectRatioMode.label
            val videoWidth = state.videoWidth
            val videoHeight = state.videoHeight

            // Speed is truncated to whole km/h.
            val speedKmh = radarManager.currentSpeedKmh.value.toInt()
            val nearestRadarPair = radarManager.nearestCameras.value.firstOrNull()
            val radarInfo = if (nearestRadarPair != null) {
                val dist = nearestRadarPair.second
                // Distances of 1000 m or more are shown in km with one decimal, so 2340 becomes
                // 2.3km, while shorter ones are truncated to whole metres, so 850.6 becomes 850m.
                val distStr = if (dist >= 1000) "%.1fkm".format(dist / 1000f) else "${dist.toInt()}m"
                "Radar: ${nearestRadarPair.first.speedLimit} km/h in $distStr (${nearestRadarPair.first.road})"
            } else {
                "Speed: $speedKmh km/h • 658 Egypt Radars Active"
            }

            // Combines the aspect label, the video size from the controller state and the radar or
            // speed text into one line under the title.
            val subtext = "$aspectLabel • ${videoWidth}x$videoHeight • $radarInfo"
            navigationBuilder.setNavigationInfo(
                MessageInfo.Builder(title)
                    .setText(subtext)
                    .setImage(iconFolder)
                    .build()
            )
        }

        // The navigation info is set only while the overlay is on; otherwise the template carries
        // just the two action strips.
        return navigationBuilder.build()
    }
}
