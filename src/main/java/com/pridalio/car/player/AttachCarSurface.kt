/*
 * Binds the shared ExoPlayer to the car display and keeps playback going there. It reuses or
 * creates the player, attaches its output surface and sets scaling from the stored aspect-ratio
 * setting. Unless web mode is on, it then starts, restarts or resumes media.
 */
package com.pridalio.car.player

import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.Player
import com.pridalio.car.model.AspectRatioMode

internal suspend fun attachCarSurface(appCtx: Context) {
    val p = PridaLioPlayerController.ensureExoPlayer(appCtx)
    PridaLioPlayerController.syncPlayerOutputSurface(p)
    p.setVideoScalingMode(
        when (PridaLioPlayerController._state.value.aspectRatioMode) {
            AspectRatioMode.FIT -> C.VIDEO_SCALING_MODE_SCALE_TO_FIT
            // Every mode except FIT crops the video to fill the surface.
            AspectRatioMode.FILL, AspectRatioMode.STRETCH, AspectRatioMode.ULTRAWIDE -> C.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING
        }
    )
    if (PridaLioPlayerController._state.value.isWebMode) return
    when {
        // With no active item it falls back to the playlist's first entry; an empty playlist
        // leaves the player idle.
        p.playbackState == Player.STATE_IDLE || p.currentMediaItem == null -> {
            val item = PridaLioPlayerController._state.value.activeItem
                ?: PridaLioPlayerController._state.value.playlist.firstOrNull()
            if (item != null) {
                PridaLioPlayerController.playVideoItem(appCtx, item, PridaLioPlayerController._state.value.playlist)
            }
        }
        p.playbackState == Player.STATE_ENDED -> {
            p.seekTo(0L)
            PridaLioPlayerController.requestCarAudioFocus(appCtx)
            p.play()
        }
        !p.isPlaying -> {
            PridaLioPlayerController.requestCarAudioFocus(appCtx)
            // Sets playWhenReady even after a user pause, so a paused player resumes when the car
            // surface attaches.
            p.playWhenReady = true
            p.play()
        }
    }
}
