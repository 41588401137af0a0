/*
 * Holds one shared player state for the phone and car screens, and uses it to drive native video
 * playback, web-mode browsing and the framework media session. Each public action updates the
 * state flow, then passes the change on through the nullable callbacks (web commands, car
 * invalidation, media session sync), so both screens and the system media controls see the same
 * values. The ExoPlayer is created lazily on the main scope, and its listener writes playback
 * events back into the state. A 500 ms progress loop keeps position and duration current while
 * native video plays. Video goes to the car surface when it is valid and to the phone surface
 * otherwise. Entering web mode releases the player, and the next native play builds a fresh one.
 */
package com.pridalio.car.player

import android.content.Context
import android.graphics.Rect
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.Uri
import android.view.Surface
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.pridalio.car.data.StreamRepository
import com.pridalio.car.diag.DiagnosticsLogger
import com.pridalio.car.model.AspectRatioMode
import com.pridalio.car.model.ScreenViewMode
import com.pridalio.car.model.VideoItem
import com.pridalio.car.model.VideoSourceType
import com.pridalio.car.model.WebBookmark
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Process-wide playback controller for PridaLio Car.
 *
 * Owns the ExoPlayer instance, the internal MediaSession, the web-mode state and the
 * routing of video output between the phone surface and the Android Auto car surface.
 * Screen layouts (SPLIT / FULL_MAP / FULL_VIDEO / DRIVE_ARCADE / WEB_BROWSER / BROWSE)
 * are published through [state] to both phone and car screens.
 */
object PridaLioPlayerController {

    /**
     * Commands for whichever web views have registered onWebCommand or onCarWebCommand. openWebUrl
     * and togglePlayPause send the same instance to both callbacks.
     */
    sealed class WebCommand {
        /**
         * url is already normalised by openWebUrl; desktopMode is passed through unchanged from
         * the caller or the stored state.
         */
        data class LoadUrl(val url: String, val desktopMode: Boolean) : WebCommand()
        data class InjectKeyText(val text: String) : WebCommand()
        data object GoBack : WebCommand()
        data object Reload : WebCommand()
        data object TogglePlayPauseJs : WebCommand()
    }

    /**
     * SupervisorJob keeps one failed child from cancelling the others. Main.immediate runs a
     * launch at once when the caller is already on the main thread, so player calls stay on the
     * main thread and usually happen in call order.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    /**
     * Single source of truth for both screens; every write goes through update so each change is
     * an atomic copy of the previous value. PlayerStateListener writes it too.
     */
    internal val _state = MutableStateFlow(PlayerUiState())
    val state: StateFlow<PlayerUiState> = _state.asStateFlow()

    /** Receives web commands for the phone web view. */
    var onWebCommand: ((WebCommand) -> Unit)? = null
    /** Receives web commands for the Android Auto web view. */
    var onCarWebCommand: ((WebCommand) -> Unit)? = null

    /**
     * Null until ensureExoPlayer builds it. It is set back to null by releasePlayerOnly, so
     * callers must tolerate a missing player at any time.
     */
    internal var exoPlayer: ExoPlayer? = null
    /**
     * Always stored as the application context. Nearly every entry point refreshes it.
     */
    internal var appContextRef: Context? = null
    /**
     * Created once by ensureMediaSession. It stays null if creation threw, in which case syncing
     * only reaches onMediaSessionUpdate.
     */
    private var internalMediaSession: MediaSession? = null

    /**
     * The single polling coroutine started by startProgressLoop and cancelled by
     * releasePlayerOnly.
     */
    private var progressJob: Job? = null

    // --- Multi-surface routing: phone surface + Android Auto car surface --------------
    private var carSurface: Surface? = null
    /**
     * Lowest-priority output; it is used only while no valid car surface is attached.
     */
    private var phoneSurface: Surface? = null
    /**
     * The surface last handed to the player, or null. syncPlayerOutputSurface compares it by
     * identity to skip rebinding, so any code that clears the player's surface directly must also
     * null this field.
     */
    private var boundSurface: Surface? = null

    /** Invoked to ask the car screen to reload its render mode. */
    @JvmField var onRequestCarRenderModeReload: (() -> Unit)? = null
    /**
     * Called after most state changes the car screen renders, so it can redraw.
     */
    @JvmField var onCarScreenInvalidate: (() -> Unit)? = null

    /** Navigation requests forwarded to the host screens. */
    @JvmField var onRequestFullscreenNavigation: (() -> Unit)? = null
    @JvmField var onRequestSplitScreenNavigation: (() -> Unit)? = null

    /** Receives every state that is pushed to the internal media session. */
    @JvmField var onMediaSessionUpdate: ((PlayerUiState) -> Unit)? = null

    /**
     * Call forms of the callback properties above, used by the car video screen and the media
     * browser service; null clears a callback.
     */
    fun setOnRequestCarRenderModeReload(callback: (() -> Unit)?) { onRequestCarRenderModeReload = callback }
    fun setOnCarScreenInvalidate(callback: (() -> Unit)?) { onCarScreenInvalidate = callback }
    fun setOnRequestFullscreenNavigation(callback: (() -> Unit)?) { onRequestFullscreenNavigation = callback }
    fun setOnRequestSplitScreenNavigation(callback: (() -> Unit)?) { onRequestSplitScreenNavigation = callback }
    fun setOnMediaSessionUpdate(callback: ((PlayerUiState) -> Unit)?) { onMediaSessionUpdate = callback }

    /**
     * Merges the given queue into any stored playlist and applies the default aspect. It starts
     * playback of the active item only when there is no player or the player is idle, and web mode
     * is off, so calling it again does not restart running video.
     */
    fun initialize(
        context: Context,
        initialQueue: List<VideoItem>,
        defaultAspect: AspectRatioMode
    ) {
        val app = context.applicationContext
        appContextRef = app
        ensureMediaSession(app)

        // Items whose uri contains either marker substring are dropped before merging.
        val sanitizedInitial = initialQueue.filterNot {
            it.uri.contains("gtv-videos-bucket") || it.uri.contains("w3schools.com")
        }

        // Drop demo/w3schools items from the stored playlist and active item.
        _state.update { current ->
            val filteredPlaylist = current.playlist.filterNot {
                it.uri.contains("gtv-videos-bucket") || it.uri.contains("w3schools.com")
            }
            // Initial items come first, and distinctBy keeps the first occurrence per uri.
            // Example: initial [A, B] and stored [B, C] give [A, B, C].
            val merged = (sanitizedInitial + filteredPlaylist)
                .distinctBy { it.uri }
                .ifEmpty { sanitizedInitial }

            // The previous active item survives only if it passes the same filter; otherwise the
            // first merged item is used, or null when the list is empty.
            val safeActive = current.activeItem?.takeIf {
                !it.uri.contains("gtv-videos-bucket") && !it.uri.contains("w3schools.com")
            } ?: merged.firstOrNull()

            current.copy(
                activeItem = safeActive,
                playlist = merged,
                aspectRatioMode = defaultAspect
            )
        }

        if (exoPlayer == null || exoPlayer?.playbackState == Player.STATE_IDLE) {
            if (!_state.value.isWebMode) {
                // The elvis return leaves initialize without playing anything when neither an
                // active item nor a playlist entry exists.
                playVideoItem(app, _state.value.activeItem ?: _state.value.playlist.firstOrNull() ?: return)
            }
        }
    }

    // ------------------------------------------------------------------------------
    // Lazy ExoPlayer creation with explicit audio attributes
    // ------------------------------------------------------------------------------

    internal fun ensureExoPlayer(appContext: Context): ExoPlayer {
        appContextRef = appContext.applicationContext
        // Returns the existing instance, so everything below applies only to the first creation
        // after each release.
        exoPlayer?.let { return it }

        // This fixed user agent is sent on every HTTP request made by the player.
        val userAgent = "Mozilla/5.0 (Linux; Android 14; CarProjection) AppleWebKit/537.36 " +
            "Chrome/124.0.0.0"

        // Cross-protocol redirects let an http URL redirect to https. Connect and read give up
        // after 10 s and 15 s.
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent(userAgent)
            .setAllowCrossProtocolRedirects(true)
            .setConnectTimeoutMs(10_000)
            .setReadTimeoutMs(15_000)

        // DefaultDataSource routes network URIs to the HTTP factory and handles local schemes such
        // as file, asset and content itself.
        val dataSourceFactory = DefaultDataSource.Factory(appContext, httpFactory)

        val mediaSourceFactory = DefaultMediaSourceFactory(appContext)
            .setDataSourceFactory(dataSourceFactory)

        // Explicit media/movie attributes.
        val audioAttributes = AudioAttributes.Builder()
            .setUsage(C.USAGE_MEDIA)
            .setContentType(C.AUDIO_CONTENT_TYPE_MOVIE)
            .build()

        // Passing false for audio focus handling means ExoPlayer neither requests nor abandons
        // focus; requestCarAudioFocus does that before play. With noisy handling off, the player
        // does not pause on its own when the audio output changes.
        val player = ExoPlayer.Builder(appContext)
            .setMediaSourceFactory(mediaSourceFactory)
            .setAudioAttributes(audioAttributes, false) // false = PridaLio manages audio focus
            .setHandleAudioBecomingNoisy(false)
            .build()

        // Repeat-one loops the current item. Nothing here advances the queue automatically; only
        // playNext and playPrevious do.
        player.repeatMode = Player.REPEAT_MODE_ONE
        // Apply current aspect ratio at creation time.
        player.videoScalingMode = when (_state.value.aspectRatioMode) {
            AspectRatioMode.FILL, AspectRatioMode.STRETCH, AspectRatioMode.ULTRAWIDE ->
                C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
            AspectRatioMode.FIT -> C.VIDEO_SCALING_MODE_SCALE_TO_FIT
        }
        // Bind the best available surface (car > phone).
        boundSurface = null
        // boundSurface was cleared just above, so this binds even when the target is the same
        // surface a released player used.
        syncPlayerOutputSurface(player)

        // Each player event is written back into the state and, where it affects transport
        // controls, pushed to the media session.
        player.addListener(object : Player.Listener {
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                _state.update { it.copy(isPlaying = isPlaying) }
                syncInternalMediaSession(_state.value)
                onCarScreenInvalidate?.invoke()
            }

            override fun onPlaybackStateChanged(playbackState: Int) {
                // Duration is taken only when positive. While preparing, the player reports an
                // unset (negative) value and the previous duration is kept.
                _state.update {
                    it.copy(
                        isBuffering = playbackState == Player.STATE_BUFFERING,
                        durationMs = if (player.duration > 0) player.duration else it.durationMs
                    )
                }
                syncInternalMediaSession(_state.value)
            }

            override fun onRenderedFirstFrame() {
                // playVideoItem resets this flag to false, and so does clearing the output
                // surface.
                _state.update { it.copy(hasRenderedFirstFrame = true) }
                onCarScreenInvalidate?.invoke()
            }

            override fun onPlayerError(error: PlaybackException) {
                DiagnosticsLogger.logError("Player", "Playback failed", error)
                // With isPlaying and isBuffering both false and errorMessage set, the media
                // session sync reports STATE_ERROR.
                _state.update { it.copy(isPlaying = false, isBuffering = false, errorMessage = error.message) }
                syncInternalMediaSession(_state.value)
                onCarScreenInvalidate?.invoke()
            }
        })
        // Registered after the inline listener, so its offline-demo fallback runs after the error
        // state above is written. It also loops an ended item and records the video size.
        player.addListener(PlayerStateListener(player, appContext.applicationContext))
        exoPlayer = player
        return player
    }

    /** Requests media audio focus before playback. */
    internal fun requestCarAudioFocus(appContext: Context) {
        try {
            val am = appContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager ?: return
            val attrs = android.media.AudioAttributes.Builder()
                .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                .setContentType(android.media.AudioAttributes.CONTENT_TYPE_MOVIE)
                .build()
            val focusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attrs)
                .setWillPauseWhenDucked(false)
                .setOnAudioFocusChangeListener { }
                .build()
            am.requestAudioFocus(focusRequest)
        } catch (_: Exception) { }
    }

    /** Binds the player to the car surface if valid, otherwise to the phone surface. */
    private fun syncPlayerOutputSurface(player: ExoPlayer? = exoPlayer) {
        val car = carSurface?.takeIf { it.isValid }
        val phone = phoneSurface?.takeIf { it.isValid }
        val target = car ?: phone
        // Identity comparison, so re-running with an unchanged choice does no work and logs
        // nothing.
        if (target === boundSurface) return
        boundSurface = target
        val label = when {
            target == null -> "NONE"
            target === car -> "CAR"
            else -> "PHONE"
        }
        // boundSurface is already updated before the call. A failed bind is only logged, and the
        // field still records the target.
        if (player != null) {
            try {
                if (target != null) {
                    player.setVideoSurface(target)
                } else {
                    player.clearVideoSurface()
                }
            } catch (e: Exception) {
                DiagnosticsLogger.logError("Surface", "Failed to bind ExoPlayer surface ($label)", e)
            }
        }
        _state.update {
            it.copy(
                activeSurfaceTarget = label,
                hasRenderedFirstFrame = if (target == null) false else it.hasRenderedFirstFrame
            )
        }
        DiagnosticsLogger.logInfo("Surface", "Bound ExoPlayer output surface -> $label")
    }

    // ------------------------------------------------------------------------------
    // MediaSession sync
    // ------------------------------------------------------------------------------

    private fun ensureMediaSession(appContext: Context) {
        if (internalMediaSession != null) return
        try {
            val session = MediaSession(appContext, "PridaLioCarVideoSession")
            session.setCallback(object : MediaSession.Callback() {
                override fun onPlay() {
                    // Acts only when the state says paused, so a repeated play command never
                    // pauses. onPause mirrors this.
                    if (!_state.value.isPlaying) togglePlayPause(appContext)
                }

                override fun onPause() {
                    if (_state.value.isPlaying) togglePlayPause(appContext)
                }

                override fun onSkipToNext() {
                    playNext(appContext)
                }

                override fun onSkipToPrevious() {
                    playPrevious(appContext)
                }

                override fun onSeekTo(pos: Long) {
                    seekTo(pos)
                }
            })
            session.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS or MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS)
            session.isActive = true
            internalMediaSession = session
        } catch (_: Exception) { }
    }

    /**
     * onMediaSessionUpdate receives every state even when the session is missing. Precedence is
     * buffering, then playing, then error, then paused. Example: isPlaying and isBuffering both
     * true report BUFFERING.
     */
    internal fun syncInternalMediaSession(uiState: PlayerUiState) {
        onMediaSessionUpdate?.invoke(uiState)
        val session = internalMediaSession ?: return
        try {
            val stateCode = when {
                uiState.isBuffering -> PlaybackState.STATE_BUFFERING
                uiState.isPlaying -> PlaybackState.STATE_PLAYING
                uiState.errorMessage != null -> PlaybackState.STATE_ERROR
                else -> PlaybackState.STATE_PAUSED
            }
            // The advertised action set is fixed and does not depend on the current state.
            val carPlaybackState = PlaybackState.Builder()
                .setActions(
                    PlaybackState.ACTION_PLAY or
                        PlaybackState.ACTION_PAUSE or
                        PlaybackState.ACTION_PLAY_PAUSE or
                        PlaybackState.ACTION_SKIP_TO_NEXT or
                        PlaybackState.ACTION_SKIP_TO_PREVIOUS or
                        PlaybackState.ACTION_SEEK_TO
                )
                .setState(stateCode, uiState.currentPositionMs, uiState.playbackSpeed)
                .build()
            session.setPlaybackState(carPlaybackState)

            // In web mode the title is a fixed label and the artist is the active web URL.
            // Otherwise the active item's title and subtitle are used, with fixed fallbacks.
            val metadata = android.media.MediaMetadata.Builder()
                .putString(
                    android.media.MediaMetadata.METADATA_KEY_TITLE,
                    if (uiState.isWebMode) "YouTube / Web Video" else uiState.activeItem?.title ?: "PridaLio Car"
                )
                .putString(
                    android.media.MediaMetadata.METADATA_KEY_ARTIST,
                    if (uiState.isWebMode) uiState.activeWebUrl else uiState.activeItem?.subtitle ?: "Android Auto Video"
                )
                .putLong(android.media.MediaMetadata.METADATA_KEY_DURATION, uiState.durationMs)
                .build()
            session.setMetadata(metadata)
        } catch (_: Exception) { }
    }

    // ------------------------------------------------------------------------------
    // Public actions
    // ------------------------------------------------------------------------------

    fun updateCarConnection(connected: Boolean, displayName: String) {
        // Returns early when neither the flag nor the name changes, so the car screen is not
        // invalidated for repeated identical reports. A disconnect always stores the name
        // "Disconnected".
        val current = _state.value
        val newName = if (connected) displayName else "Disconnected"
        if (current.isCarDisplayConnected == connected && current.carDisplayName == newName) return
        _state.update { it.copy(isCarDisplayConnected = connected, carDisplayName = newName) }
        onCarScreenInvalidate?.invoke()
    }

    /** Switches the screen layout. */
    fun setViewMode(mode: ScreenViewMode) {
        // Web layout releases the native player before the state flips, so video audio stops.
        if (mode == ScreenViewMode.WEB_BROWSER) {
            releasePlayerOnly()
            _state.update { it.copy(isWebMode = true, currentViewMode = mode) }
            onCarScreenInvalidate?.invoke()
            return
        }
        _state.update { it.copy(isWebMode = false, currentViewMode = mode) }
        onCarScreenInvalidate?.invoke()
        // Only these video layouts rebind output. They keep the same item and do not start a
        // paused player, but a player released by web mode is restored through playVideoItem.
        if (mode == ScreenViewMode.SPLIT_SCREEN || mode == ScreenViewMode.FULL_VIDEO || mode == ScreenViewMode.BROWSE) {
            scope.launch {
                val player = exoPlayer
                val ctx = appContextRef
                // A non-idle player with a current item only needs its surface synced, not a reload.
                if (player != null && player.playbackState != Player.STATE_IDLE && player.currentMediaItem != null) {
                    syncPlayerOutputSurface(player)
                    // Resumes only when play was requested but is not happening; a user pause leaves
                    // playWhenReady false, so the player stays paused.
                    if (!player.isPlaying && player.playWhenReady) {
                        ctx?.let { requestCarAudioFocus(it) }
                        player.play()
                    }
                    return@launch
                }
                // Falls back from the active item to the first playlist entry; an empty playlist or
                // a missing context ends silently.
                val toPlay =
                    _state.value.activeItem
                        ?: _state.value.playlist.firstOrNull()
                        ?: return@launch
                val c = ctx ?: return@launch
                playVideoItem(c, toPlay, _state.value.playlist)
            }
        }
    }

    /** Cycles through the layouts (used by the D-pad on both screens). */
    fun cycleViewMode(): ScreenViewMode {
        // Order is SPLIT, FULL_MAP, FULL_VIDEO, DRIVE_ARCADE, WEB_BROWSER, then back to SPLIT.
        // BROWSE is outside the cycle and moves to SPLIT.
        val next = when (_state.value.currentViewMode) {
            ScreenViewMode.SPLIT_SCREEN -> ScreenViewMode.FULL_MAP
            ScreenViewMode.FULL_MAP -> ScreenViewMode.FULL_VIDEO
            ScreenViewMode.FULL_VIDEO -> ScreenViewMode.DRIVE_ARCADE
            ScreenViewMode.DRIVE_ARCADE -> ScreenViewMode.WEB_BROWSER
            ScreenViewMode.WEB_BROWSER -> ScreenViewMode.SPLIT_SCREEN
            ScreenViewMode.BROWSE -> ScreenViewMode.SPLIT_SCREEN
        }
        setViewMode(next)
        return next
    }

    /** Attaches the Android Auto car surface; it takes priority over the phone surface. */
    fun attachCarSurface(
        context: Context,
        surface: Surface?,
        displayName: String = "Android Auto Car Display",
        @Suppress("UNUSED_PARAMETER") width: Int = 1280,
        @Suppress("UNUSED_PARAMETER") height: Int = 720
    ) {
        // A null or invalid surface is ignored completely, including the connection state.
        val targetSurface = surface?.takeIf { it.isValid } ?: return
        val appContext = context.applicationContext
        appContextRef = appContext
        carSurface = targetSurface
        // The connection is marked before binding, so the car screen sees the new name even before
        // the surface is attached.
        updateCarConnection(connected = true, displayName = displayName)
        scope.launch {
            // Attaching a car surface creates the player even when nothing is loaded, then takes
            // focus, binds the new surface and sets scaling from the stored aspect ratio. Unless
            // web mode is on, it then starts, restarts or resumes media.
            val player = ensureExoPlayer(appContext)
            requestCarAudioFocus(appContext)
            syncPlayerOutputSurface(player)
            player.setVideoScalingMode(
                when (_state.value.aspectRatioMode) {
                    AspectRatioMode.FIT -> C.VIDEO_SCALING_MODE_SCALE_TO_FIT
                    // Every mode except FIT crops the video to fill the surface.
                    AspectRatioMode.FILL, AspectRatioMode.STRETCH, AspectRatioMode.ULTRAWIDE -> C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
                }
            )
            // Resumes even after a user pause, so a paused player plays when the car surface
            // attaches.
            startOrResumeOnSurface(player, appContext, resumePaused = true)
        }
    }

    /**
     * Unless web mode is on, starts, restarts or resumes media after a surface attach: an idle or
     * empty player plays the active item or else the playlist's first entry (an empty playlist
     * leaves it idle), an ended one starts again from 0, and a stopped one resumes when
     * [resumePaused] is set or play was already requested.
     */
    private fun startOrResumeOnSurface(player: ExoPlayer, appContext: Context, resumePaused: Boolean) {
        if (_state.value.isWebMode) return
        when {
            player.playbackState == Player.STATE_IDLE || player.currentMediaItem == null -> {
                val item = _state.value.activeItem ?: _state.value.playlist.firstOrNull()
                if (item != null) {
                    playVideoItem(appContext, item, _state.value.playlist)
                }
            }
            player.playbackState == Player.STATE_ENDED -> {
                player.seekTo(0L)
                requestCarAudioFocus(appContext)
                player.play()
            }
            !player.isPlaying && (resumePaused || player.playWhenReady) -> {
                requestCarAudioFocus(appContext)
                player.playWhenReady = true
                player.play()
            }
        }
    }

    fun updateCarVisibleArea(visibleArea: Rect) {
        // Intentionally a no-op.
    }

    fun detachCarSurface(surface: Surface? = null) {
        // When given a surface, this only acts if it equals the stored car surface. Passing null
        // detaches whatever is attached.
        if (surface != null && carSurface != surface) return
        val storedSurface = carSurface
        carSurface = null
        // Clears the player's output only if it was bound to the car surface, or when forced with
        // null. Resetting boundSurface lets the sync below bind the phone surface; the state says
        // NONE until it does, since the sync changes nothing when no phone surface is there.
        if (boundSurface === storedSurface || surface == null) {
            try {
                if (storedSurface != null) {
                    exoPlayer?.clearVideoSurface(storedSurface)
                } else {
                    exoPlayer?.clearVideoSurface()
                }
            } catch (_: Exception) { }
            boundSurface = null
            _state.update { it.copy(activeSurfaceTarget = "NONE", hasRenderedFirstFrame = false) }
        }
        updateCarConnection(connected = false, displayName = "Disconnected")
        // Falls back to a valid phone surface, or to no surface.
        syncPlayerOutputSurface()
    }

    /** Attach the in-app texture as the lowest-priority fallback surface. */
    fun attachPhoneSurface(context: Context, surface: Surface?) {
        // The phone surface is always stored, but it is bound only when no valid car surface
        // exists; otherwise it waits as the fallback.
        val targetSurface = surface?.takeIf { it.isValid } ?: return
        val appContext = context.applicationContext
        appContextRef = appContext
        phoneSurface = targetSurface
        if (carSurface?.isValid != true) {
            // Creates the player if needed before binding, then recovers playback with the same
            // start and restart rules as the car path but no change to video scaling.
            scope.launch {
                val player = ensureExoPlayer(appContext)
                syncPlayerOutputSurface(player)
                // Resumes only if play was already requested, so a player the user paused stays
                // paused when the phone surface attaches.
                startOrResumeOnSurface(player, appContext, resumePaused = false)
            }
        }
    }

    fun detachPhoneSurface(surface: Surface? = null) {
        val storedSurface = phoneSurface
        // Matched by identity, or by force with null. While a valid car surface exists, only the
        // field is cleared and the current binding is untouched.
        if (storedSurface === surface || surface == null) {
            phoneSurface = null
            if (carSurface?.isValid != true) {
                if (boundSurface === storedSurface || surface == null) {
                    try {
                        if (storedSurface != null) {
                            exoPlayer?.clearVideoSurface(storedSurface)
                        } else {
                            exoPlayer?.clearVideoSurface()
                        }
                    } catch (_: Exception) { }
                    boundSurface = null
                    _state.update { it.copy(activeSurfaceTarget = "NONE", hasRenderedFirstFrame = false) }
                }
                syncPlayerOutputSurface()
            }
        }
    }

    /** Single-surface aliases for the phone surface. */
    fun attachSurface(context: Context, surface: Surface?, width: Int = 1280, height: Int = 720) {
        // Width and height are accepted only for call compatibility; the phone path ignores them.
        attachPhoneSurface(context, surface)
    }

    fun detachSurface(surface: Surface?) { detachPhoneSurface(surface) }

    fun requestFullscreenNavigation() { onRequestFullscreenNavigation?.invoke() }
    fun requestSplitScreenNavigation() { onRequestSplitScreenNavigation?.invoke() }

    /** Asks the car screen to reload its render mode. */
    fun requestCarRenderModeReload() { onRequestCarRenderModeReload?.invoke() }

    /**
     * Stored only for the screens to read; it has no effect on playback.
     */
    fun updateFullscreenNavigationState(isNavigating: Boolean) {
        _state.update { it.copy(isCarFullscreenNav = isNavigating) }
        onCarScreenInvalidate?.invoke()
    }

    /**
     * Play a [VideoItem]. Web videos switch to web mode; everything else is loaded into
     * the ExoPlayer.
     */
    fun playVideoItem(context: Context, item: VideoItem, queue: List<VideoItem> = _state.value.playlist) {
        // Makes the item active and merges it into the queue. Web items are routed to openWebUrl;
        // native items are loaded into the player on the main scope.
        val appContext = context.applicationContext
        appContextRef = appContext
        ensureMediaSession(appContext)

        var effectiveItem = item

        // The built-in demo is always resolved to the bundled offline video.
        if (item.id == "builtin_car_demo_mp4" || item.uri.startsWith("rawresource://")) {
            // The repository item may have a different id from the one requested, so the queue
            // check below uses the effective id.
            effectiveItem = StreamRepository(appContext).getBuiltInOfflineDemoVideo()
        }

        // The item is prepended only when its id is missing. Example: queue [B, C] and item A give
        // [A, B, C]; item B keeps [B, C] unchanged.
        val queueWithItem = if (queue.none { it.id == effectiveItem.id }) {
            listOf(effectiveItem) + queue
        } else {
            queue
        }

        val isWeb = effectiveItem.sourceType == VideoSourceType.WEB_VIDEO

        // Layout example: FULL_MAP with a native item becomes SPLIT_SCREEN, while FULL_VIDEO
        // stays. A web item from FULL_VIDEO becomes WEB_BROWSER, and BROWSE stays BROWSE for
        // either kind.
        _state.update { current ->
            current.copy(
                activeItem = effectiveItem,
                playlist = queueWithItem,
                isWebMode = isWeb,
                // Switch to the split-style video layout whenever native playback starts,
                // keeping video-capable layouts the user already chose.
                currentViewMode = if (isWeb) {
                    // Web items keep the BROWSE layout and otherwise open the web layout.
                    if (current.currentViewMode == ScreenViewMode.BROWSE) ScreenViewMode.BROWSE else ScreenViewMode.WEB_BROWSER
                } else when (current.currentViewMode) {
                    ScreenViewMode.FULL_MAP, ScreenViewMode.DRIVE_ARCADE, ScreenViewMode.WEB_BROWSER -> ScreenViewMode.SPLIT_SCREEN
                    else -> current.currentViewMode
                },
                isBuffering = !isWeb,
                currentPositionMs = 0L,
                durationMs = effectiveItem.durationMs,
                errorMessage = null,
                hasRenderedFirstFrame = if (isWeb) current.hasRenderedFirstFrame else false
            )
        }
        onCarScreenInvalidate?.invoke()

        if (isWeb) {
            // The player is released here, and openWebUrl releases it again and sets the remaining
            // web-mode state.
            releasePlayerOnly()
            openWebUrl(effectiveItem.uri, false)
            return
        }

        // Order matters. The player must exist before loading, and focus comes before play. Speed
        // and mute are reapplied because a freshly built player starts at defaults. The progress
        // loop then starts, and the session receives the new item. Any failure becomes an error
        // message in the shared state.
        scope.launch {
            try {
                val player = ensureExoPlayer(appContext)
                // The surface is bound and audio focus requested before loading, so the first
                // frames and sound go to the active target.
                syncPlayerOutputSurface(player)
                requestCarAudioFocus(appContext)
                // Replaces whatever was loaded before; resetPosition discards the previous item's
                // position, so the new item starts from its beginning.
                player.setMediaItem(MediaItem.fromUri(Uri.parse(effectiveItem.uri)), /* resetPosition= */ true)
                applySpeedAndMute(player)
                player.prepare()
                player.playWhenReady = true
                player.play()
                DiagnosticsLogger.logInfo(
                    "Player",
                    "Prepared '${effectiveItem.title}' target=${_state.value.activeSurfaceTarget}"
                )
                startProgressLoop()
                syncInternalMediaSession(_state.value)
            } catch (e: Exception) {
                DiagnosticsLogger.logError("Player", "Failed to open video source: ${effectiveItem.title}", e)
                _state.update {
                    it.copy(
                        isPlaying = false,
                        isBuffering = false,
                        errorMessage = e.localizedMessage ?: "Failed to open video source"
                    )
                }
                onCarScreenInvalidate?.invoke()
            }
        }
    }

    fun openWebBookmark(bookmark: WebBookmark) {
        openWebUrl(bookmark.url, bookmark.useDesktopAgent)
    }

    fun openWebUrl(
        url: String,
        desktopMode: Boolean = _state.value.activeWebDesktopMode
    ) {
        // Native playback stops before the page loads, so the two never play at once.
        releasePlayerOnly()
        val targetUrl = when {
            url.startsWith("http://") || url.startsWith("https://") -> url.trim()
            url.contains(".") && !url.contains(" ") -> "https://" + url.trim()
            else -> "https://m.youtube.com/results?search_query=" + Uri.encode(url.trim())
        }

        _state.update { current ->
            current.copy(
                activeWebUrl = targetUrl,
                activeWebDesktopMode = desktopMode,
                isWebMode = true,
                currentViewMode = if (current.currentViewMode == ScreenViewMode.BROWSE) ScreenViewMode.BROWSE else ScreenViewMode.WEB_BROWSER,
                isPlaying = true,
                isBuffering = false,
                errorMessage = null
            )
        }
        // One command object is built and sent to both web views, so both load the same URL and
        // agent mode.
        val command = WebCommand.LoadUrl(targetUrl, desktopMode)
        onWebCommand?.invoke(command)
        onCarWebCommand?.invoke(command)
        syncInternalMediaSession(_state.value)
        onCarScreenInvalidate?.invoke()
    }

    fun togglePlayPause(context: Context) {
        val appContext = context.applicationContext
        appContextRef = appContext
        // In web mode the play state is flipped locally, because the page sends nothing back.
        if (_state.value.isWebMode) {
            onWebCommand?.invoke(WebCommand.TogglePlayPauseJs)
            onCarWebCommand?.invoke(WebCommand.TogglePlayPauseJs)
            _state.update { it.copy(isPlaying = !it.isPlaying) }
            syncInternalMediaSession(_state.value)
            onCarScreenInvalidate?.invoke()
            return
        }
        scope.launch {
            val player = ensureExoPlayer(appContext)
            // An idle player or a missing item counts as unloaded: the active item, or else the
            // first playlist item, is played through playVideoItem, and the session sync below is
            // skipped.
            if (player.playbackState == Player.STATE_IDLE || player.currentMediaItem == null) {
                val toPlay = _state.value.activeItem ?: _state.value.playlist.firstOrNull() ?: return@launch
                playVideoItem(appContext, toPlay, _state.value.playlist)
                return@launch
            }
            // The decision is read from the player when the coroutine runs, not from the state
            // flow.
            if (player.isPlaying) {
                player.pause()
                _state.update { it.copy(isPlaying = false) }
            } else {
                // Surface and focus are set up only when resuming, not when pausing, so that video
                // and sound go to the car.
                syncPlayerOutputSurface(player)
                requestCarAudioFocus(appContext)
                // Restarts from zero at the end or within 250 ms of it: with duration 120000,
                // position 119800 passes 119750, so it seeks to 0.
                if (
                    player.playbackState == Player.STATE_ENDED ||
                    (player.duration > 0L && player.currentPosition >= player.duration - 250)
                ) {
                    player.seekTo(0L)
                }
                player.playWhenReady = true
                player.play()
                _state.update { it.copy(isPlaying = true) }
                startProgressLoop()
            }
            syncInternalMediaSession(_state.value)
            // A null callback means the screen is not refreshed.
            onCarScreenInvalidate?.invoke()
        }
    }

    /**
     * Does nothing when no player exists. The position is read back from the player rather than
     * copied from positionMs.
     */
    fun seekTo(positionMs: Long) {
        scope.launch {
            val player = exoPlayer ?: return@launch
            // Clamped to durationMs when it is known: with durationMs 60000, 75000 becomes 60000
            // and -500 becomes 0; an unknown duration (0) keeps only the lower bound.
            val dur = _state.value.durationMs
            val target = if (dur > 0L) positionMs.coerceIn(0L, dur) else positionMs.coerceAtLeast(0L)
            player.seekTo(target)
            _state.update { it.copy(currentPositionMs = player.currentPosition) }
            syncInternalMediaSession(_state.value)
        }
    }

    fun seekByDelta(deltaMs: Long) {
        // Builds on the stored position, which lags the player by up to 500 ms. Example: 10_000 +
        // 15_000 seeks to 25_000.
        seekTo(_state.value.currentPositionMs + deltaMs)
    }

    fun playNext(context: Context) {
        val queue = _state.value.playlist
        if (queue.isEmpty()) return
        val currentIdx = queue.indexOfFirst { it.id == _state.value.activeItem?.id }
        // Wraps to the start. Example: in [A, B, C], C goes to A, and an active item not found in
        // the queue (index -1) also goes to A.
        val nextItem = if (currentIdx >= 0 && currentIdx < queue.lastIndex) queue[currentIdx + 1] else queue[0]
        playVideoItem(context, nextItem, queue)
    }

    fun playPrevious(context: Context) {
        val queue = _state.value.playlist
        if (queue.isEmpty()) return
        val currentIdx = queue.indexOfFirst { it.id == _state.value.activeItem?.id }
        // Wraps to the end. Example: in [A, B, C], A goes to C, and an item not found in the queue
        // also goes to C.
        val prevItem = if (currentIdx > 0) queue[currentIdx - 1] else queue.last()
        playVideoItem(context, prevItem, queue)
    }

    /** Applies the aspect ratio to the UI state and the player. */
    fun setAspectRatio(mode: AspectRatioMode) {
        // Stored even without a player; ensureExoPlayer reads it when the next player is created.
        _state.update { it.copy(aspectRatioMode = mode) }
        exoPlayer?.videoScalingMode = when (mode) {
            AspectRatioMode.FILL, AspectRatioMode.STRETCH, AspectRatioMode.ULTRAWIDE ->
                C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
            AspectRatioMode.FIT -> C.VIDEO_SCALING_MODE_SCALE_TO_FIT
        }
        onCarScreenInvalidate?.invoke()
    }

    fun cycleAspectRatio(): AspectRatioMode {
        val modes = AspectRatioMode.entries
        // Wraps by ordinal over the declared entries, so the last mode is followed by the first.
        val nextMode = modes[(_state.value.aspectRatioMode.ordinal + 1) % modes.size]
        setAspectRatio(nextMode)
        return nextMode
    }

    fun cyclePlaybackSpeed(): Float {
        val options = listOf(0.75f, 1f, 1.25f, 1.5f, 2f)
        // Float equality is exact. A speed not in the list, such as 1.1f set through
        // setPlaybackSpeed, is treated as index 1 and steps to 1.25f. Example: 2f is at index 4,
        // and (4 + 1) % 5 = 0 gives 0.75f.
        val currentIdx = options.indexOfFirst { it == _state.value.playbackSpeed }.takeIf { it >= 0 } ?: 1
        val newSpeed = options[(currentIdx + 1) % options.size]
        setPlaybackSpeed(newSpeed)
        return newSpeed
    }

    fun setPlaybackSpeed(speed: Float) {
        // Stored first, so a player built later picks it up through applySpeedAndMute in
        // playVideoItem.
        _state.update { it.copy(playbackSpeed = speed) }
        scope.launch { exoPlayer?.let { applySpeedAndMute(it) } }
    }

    fun toggleMute() {
        val newMuteState = !_state.value.isMuted
        _state.update { it.copy(isMuted = newMuteState) }
        // The flag flips in the state before the player is updated; applySpeedAndMute reads the
        // new value.
        scope.launch { exoPlayer?.let { applySpeedAndMute(it) } }
    }

    private fun applySpeedAndMute(player: ExoPlayer) {
        try {
            // Both values come from the current state rather than from parameters. Volume is only
            // ever 0 or 1.
            player.volume = if (_state.value.isMuted) 0f else 1f
            player.playbackParameters = PlaybackParameters(_state.value.playbackSpeed)
        } catch (_: Exception) { }
    }

    internal fun startProgressLoop() {
        // Cancelling first keeps at most one loop running.
        progressJob?.cancel()
        progressJob = scope.launch {
            while (isActive) {
                // The loop ends once the player has been released; it restarts through
                // playVideoItem, togglePlayPause or the player listener.
                val player = exoPlayer ?: break
                // Position and duration are copied only while the state says playing.
                if (_state.value.isPlaying) {
                    try {
                        // A duration of C.TIME_UNSET or 0 keeps the previous durationMs, so seekTo
                        // keeps its clamp once a real value has arrived.
                        val duration = player.duration.takeIf { it > 0L && it != C.TIME_UNSET }
                        _state.update {
                            it.copy(
                                currentPositionMs = player.currentPosition.coerceAtLeast(0L),
                                durationMs = duration ?: it.durationMs
                            )
                        }
                    } catch (_: Exception) {
                        // A failed read is retried on the next tick.
                    }
                }
                // Each tick also refreshes the media session position, so external controls track
                // progress.
                syncInternalMediaSession(_state.value)
                delay(500L)
            }
        }
    }

    fun releasePlayerOnly() {
        // The progress loop is cancelled at once, while the release runs on the scope.
        progressJob?.cancel()
        scope.launch {
            val player = exoPlayer ?: return@launch
            // The fields are nulled before release, and the attached car and phone surfaces are
            // kept, so the next ensureExoPlayer rebinds them. The UI state is left unchanged.
            exoPlayer = null
            boundSurface = null
            // Playback stops and the items are cleared first; errors while stopping are ignored.
            try {
                player.stop()
                player.clearMediaItems()
            } catch (_: Exception) { }
            try {
                player.release()
            } catch (_: Exception) { }
        }
    }
}
