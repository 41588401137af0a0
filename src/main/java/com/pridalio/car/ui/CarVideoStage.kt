/*
 * The video stage at the top of the phone screen. Native video is drawn on a TextureView whose
 * surface reaches the player through VideoSurfaceListener; in web mode a WebView takes its place,
 * loading what PridaLioPlayerController sends through onWebCommand, with PridaLioWebViewClient
 * and FullscreenWebChromeClient attached. Over the picture sit a buffering spinner and, after a
 * playback error, the message with a retry button. Below it a row of controls acts on the shared
 * controller: play/pause, seek by the configured step, speed, mute, aspect, fullscreen and the
 * on-screen keyboard.
 */
package com.pridalio.car.ui

import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.material.icons.filled.FastRewind
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.pridalio.car.model.CarProjectionSettings
import com.pridalio.car.model.ScreenViewMode
import com.pridalio.car.player.PlayerUiState
import com.pridalio.car.player.PridaLioPlayerController
import com.pridalio.car.player.PridaLioPlayerController.WebCommand
import com.pridalio.car.player.applyTextureViewTransform

/** User agent sent while a page is opened in desktop mode. */
private const val DESKTOP_USER_AGENT =
    "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"

/**
 * The stage is 140 dp tall in compact view and 210 dp otherwise. The fullscreen and keyboard
 * buttons only call back; the caller decides what they change. The keyboard button shows only
 * while the showOnScreenCarKeyboard setting is on.
 */
@Composable
internal fun CarVideoStage(
    state: PlayerUiState,
    settings: CarProjectionSettings,
    compactView: Boolean,
    onSetFullscreen: () -> Unit,
    onToggleKeyboard: () -> Unit,
) {
    val context = LocalContext.current
    Column(modifier = Modifier.fillMaxWidth().background(Color.Black)) {
        Box(modifier = Modifier.fillMaxWidth().height(if (compactView) 140.dp else 210.dp)) {
            if (state.isWebMode) {
                StageWebView(state, settings)
            } else {
                // The update block reapplies the transform, so an aspect change shows at once.
                AndroidView(
                    factory = { ctx -> TextureView(ctx).apply { surfaceTextureListener = VideoSurfaceListener(this, ctx) } },
                    update = { applyTextureViewTransform(it, state.videoWidth, state.videoHeight, state.aspectRatioMode) },
                    modifier = Modifier.fillMaxSize(),
                )
            }
            if (state.isBuffering) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = BrandCyan)
            }
            state.errorMessage?.let { message ->
                Column(
                    modifier = Modifier.align(Alignment.Center).padding(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(message, color = DangerRed, fontSize = 12.sp)
                    // Retry plays the active item again from the start.
                    Button(
                        onClick = { state.activeItem?.let { PridaLioPlayerController.playVideoItem(context, it) } },
                        content = RetryStreamLabel,
                    )
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().background(Color(0xFF0E1420)),
            horizontalArrangement = Arrangement.SpaceEvenly,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val stepMs = settings.seekStepSeconds * 1000L
            IconButton(onClick = { PridaLioPlayerController.togglePlayPause(context) }) {
                Icon(
                    if (state.isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                    if (state.isPlaying) "Pause" else "Play",
                    tint = TextPrimary,
                )
            }
            IconButton(onClick = { PridaLioPlayerController.seekByDelta(-stepMs) }) {
                Icon(Icons.Default.FastRewind, "Back ${settings.seekStepSeconds}s", tint = TextPrimary)
            }
            IconButton(onClick = { PridaLioPlayerController.seekByDelta(stepMs) }) {
                Icon(Icons.Default.FastForward, "Forward ${settings.seekStepSeconds}s", tint = TextPrimary)
            }
            TextButton(onClick = { PridaLioPlayerController.cyclePlaybackSpeed() }) {
                Text("${state.playbackSpeed}x", color = TextPrimary, fontSize = 12.sp)
            }
            // MuteIcon and FullscreenIcon are called inside a lambda rather than passed: the Compose
            // compiler gives classes that implement a composable function type no generic invoke.
            IconButton(onClick = { PridaLioPlayerController.toggleMute() }) { MuteIcon(state)() }
            IconButton(onClick = { PridaLioPlayerController.cycleAspectRatio() }, content = AspectRatioIcon)
            IconButton(onClick = onSetFullscreen) { FullscreenIcon(state.currentViewMode == ScreenViewMode.FULL_VIDEO)() }
            if (settings.showOnScreenCarKeyboard) {
                IconButton(onClick = onToggleKeyboard, content = KeyboardIcon)
            }
        }
    }
}

/**
 * Builds the web view once, loads the current web URL and registers it as the controller's phone
 * web view; leaving web mode unregisters and destroys it.
 */
@Composable
private fun StageWebView(state: PlayerUiState, settings: CarProjectionSettings) {
    AndroidView(
        factory = { ctx ->
            val webView = WebView(ctx)
            val fullscreenOverlay = FrameLayout(ctx).apply { visibility = View.GONE }
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            webView.settings.mediaPlaybackRequiresUserGesture = false
            webView.webViewClient = PridaLioWebViewClient(settings)
            webView.webChromeClient = FullscreenWebChromeClient(
                fullscreenOverlay,
                webView,
            )
            PridaLioPlayerController.onWebCommand = { runWebCommand(webView, it) }
            runWebCommand(webView, WebCommand.LoadUrl(state.activeWebUrl, state.activeWebDesktopMode))
            FrameLayout(ctx).apply {
                addView(webView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                addView(fullscreenOverlay, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            }
        },
        onRelease = { root ->
            PridaLioPlayerController.onWebCommand = null
            (root.getChildAt(0) as WebView).destroy()
        },
        modifier = Modifier.fillMaxSize(),
    )
}

/** Carries out the commands the controller sends to the phone web view, and to the car's. */
internal fun runWebCommand(webView: WebView, command: WebCommand) {
    when (command) {
        is WebCommand.LoadUrl -> {
            // A null user agent restores the web view's own mobile one.
            webView.settings.userAgentString = if (command.desktopMode) DESKTOP_USER_AGENT else null
            webView.loadUrl(command.url)
        }
        WebCommand.TogglePlayPauseJs -> webView.evaluateJavascript(
            "(function(){var v=document.querySelector('video');if(v){if(v.paused){v.play();}else{v.pause();}}})()",
            null,
        )
        else -> {}
    }
}
