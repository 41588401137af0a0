/*
 * Maps each PlayerUiState onto the presentation's views and does costly work only on change. It
 * compares the state with last-applied fields stored on the presentation for layout, loaded web
 * URL and video transform, and updates those fields before acting. Title, buttons and status text
 * are refreshed on every call.
 */
package com.pridalio.car.auto

import android.view.View

import com.pridalio.car.model.ScreenViewMode
import com.pridalio.car.player.PlayerUiState
import com.pridalio.car.player.applyTextureViewTransform

internal class PlayerStateRenderer(private val presentation: CarVideoPresentation) {
    fun render(state: PlayerUiState) {
        presentation.titleText.text = when {
            state.isWebMode -> "🌐 ${state.activeWebUrl}"
            else -> state.activeItem?.title ?: "PridaLio Car"
        }
        presentation.playPauseBtn.text = if (state.isPlaying) "⏸" else "▶"
        presentation.aspectBtn.text = state.aspectRatioMode.label

        // Orientation comes from the display size, and a square display counts as landscape.
        val displayLandscape = presentation.resolveDisplayWidth() >= presentation.resolveDisplayHeight()
        // A change in view mode, web mode or orientation triggers a relayout. It also forces the
        // video transform below to be reapplied.
        val layoutChanged = state.currentViewMode != presentation.lastAppliedMode ||
            state.isWebMode != presentation.lastAppliedWebMode ||
            displayLandscape != presentation.lastAppliedLandscape
        if (layoutChanged) {
            presentation.lastAppliedMode = state.currentViewMode
            presentation.lastAppliedWebMode = state.isWebMode
            presentation.lastAppliedLandscape = displayLandscape
            presentation.updateLayoutForViewMode(state.currentViewMode, state.isWebMode, displayLandscape)
        }

        // Reload the web page only when the URL or the desktop mode changed
        if (state.isWebMode || state.currentViewMode == ScreenViewMode.WEB_BROWSER) {
            // Desktop mode is on if either the active item or the global setting asks for it.
            val useDesktop = state.activeWebDesktopMode ||
                presentation.repository.getSettings().desktopUserAgentInWebView
            val urlChanged = state.activeWebUrl != presentation.lastLoadedWebUrl
            val modeChanged = useDesktop != presentation.lastWebDesktopMode
            if (state.activeWebUrl.isNotBlank() && (urlChanged || modeChanged)) {
                val wv = presentation.ensureWebView(useDesktop)
                // The stored URL and mode change only once a web view exists. If ensureWebView
                // returns null they stay as they were, and the load is retried on the next render.
                if (wv != null) {
                    presentation.lastLoadedWebUrl = state.activeWebUrl
                    presentation.lastWebDesktopMode = useDesktop
                    wv.onResume()
                    wv.loadUrl(state.activeWebUrl)
                }
            }
        }

        val transformKey = Triple(state.videoWidth, state.videoHeight, state.aspectRatioMode)
        if (layoutChanged || transformKey != presentation.lastTransformKey) {
            presentation.lastTransformKey = transformKey
            // The transform is posted to the texture view's queue, so it runs after this render
            // returns and after the layout update above.
            presentation.textureView.post {
                applyTextureViewTransform(
                    presentation.textureView,
                    state.videoWidth,
                    state.videoHeight,
                    state.aspectRatioMode,
                )
            }
        }

        when {
            // An error message takes priority over buffering. With neither, the status line is
            // hidden.
            state.errorMessage != null -> {
                presentation.statusText.text = state.errorMessage
                presentation.statusText.visibility = View.VISIBLE
            }

            state.isBuffering -> {
                presentation.statusText.text = "Buffering ${state.activeItem?.title ?: "video"}..."
                presentation.statusText.visibility = View.VISIBLE
            }

            else -> {
                presentation.statusText.visibility = View.GONE
            }
        }
    }
}
