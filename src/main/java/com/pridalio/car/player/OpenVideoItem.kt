/*
 * Loads a resolved video item into the shared ExoPlayer and starts it on the current surface. Any
 * failure becomes an error message in the shared state.
 */
package com.pridalio.car.player

import android.content.Context
import android.net.Uri
import androidx.media3.common.MediaItem
import com.pridalio.car.diag.DiagnosticsLogger
import com.pridalio.car.model.VideoItem
import kotlinx.coroutines.flow.update

internal suspend fun openVideoItem(appCtx: Context, resolvedItem: VideoItem) {
    try {
        val player = PridaLioPlayerController.ensureExoPlayer(appCtx)
        // The surface is bound and audio focus requested before loading, so the first frames and
        // sound go to the active target.
        PridaLioPlayerController.syncPlayerOutputSurface(player)
        PridaLioPlayerController.requestCarAudioFocus(appCtx)

        val mediaItem = MediaItem.fromUri(Uri.parse(resolvedItem.uri))

        // resetPosition discards the previous item's position, so the new item starts from its
        // beginning.
        player.setMediaItem(mediaItem, /* resetPosition= */ true)
        PridaLioPlayerController.applySpeedAndMute(player)
        player.prepare()
        player.playWhenReady = true
        player.play()
        DiagnosticsLogger.logInfo(
            "Player",
            "Prepared '${resolvedItem.title}' target=${PridaLioPlayerController._state.value.activeSurfaceTarget}"
        )
    } catch (e: Exception) {
        DiagnosticsLogger.logError("Player", "Failed to open video source: ${resolvedItem.title}", e)
        PridaLioPlayerController._state.update {
            it.copy(
                isPlaying = false,
                isBuffering = false,
                mediaError = e.localizedMessage ?: "Failed to open video source"
            )
        }
        PridaLioPlayerController.onCarScreenInvalidate?.invoke()
    }
}
