/*
 * Immutable snapshot of what the player screen shows: the active local item or web URL with its
 * desktop flag, playback position, buffering and speed, video size and aspect mode, car display
 * connection, and the playlist. As a data class, a change is made by copying it with altered
 * fields.
 */
package com.pridalio.car.player

import com.pridalio.car.model.AspectRatioMode
import com.pridalio.car.model.ScreenViewMode
import com.pridalio.car.model.VideoItem

/**
 * videoWidth and videoHeight default to a nonzero 1920x1080, so an aspect ratio can be computed
 * before real dimensions are set.
 */
data class PlayerUiState(
    val activeItem: VideoItem? = null,
    val activeWebUrl: String = "https://m.youtube.com",
    val activeWebDesktopMode: Boolean = false,
    val isWebMode: Boolean = false,
    val currentViewMode: ScreenViewMode = ScreenViewMode.SPLIT_SCREEN,
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val currentPositionMs: Long = 0L,
    val durationMs: Long = 0L,
    val videoWidth: Int = 1920,
    val videoHeight: Int = 1080,
    val aspectRatioMode: AspectRatioMode = AspectRatioMode.FILL,
    val playbackSpeed: Float = 1.0f,
    val isMuted: Boolean = false,
    val errorMessage: String? = null,
    val isCarDisplayConnected: Boolean = false,
    val carDisplayName: String = "Disconnected",
    val playlist: List<VideoItem> = emptyList(),
    val isCarFullscreenNav: Boolean = false,
    val activeSurfaceTarget: String = "NONE",
    val hasRenderedFirstFrame: Boolean = false
)
