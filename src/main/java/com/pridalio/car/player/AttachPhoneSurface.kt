/*
 * Binds the shared ExoPlayer to the phone surface and recovers playback there, with the same start
 * and restart rules as the car path but no change to video scaling.
 */
package com.pridalio.car.player

import android.content.Context
import androidx.media3.common.Player

internal suspend fun attachPhoneSurface(appCtx: Context) {
    val p = PridaLioPlayerController.ensureExoPlayer(appCtx)
    PridaLioPlayerController.syncPlayerOutputSurface(p)
    if (PridaLioPlayerController._state.value.isWebMode) return
    when {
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
        // Resumes only if playWhenReady is already set, so a player the user paused stays paused
        // when the phone surface attaches.
        !p.isPlaying && p.playWhenReady -> {
            PridaLioPlayerController.requestCarAudioFocus(appCtx)
            p.play()
        }
    }
}
