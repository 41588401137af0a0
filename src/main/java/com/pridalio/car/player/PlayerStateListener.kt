/*
 * Mirrors ExoPlayer events into the controller's shared state flow and keeps the media session and
 * car screen in step. Each callback updates _state first and then, where needed, passes that state
 * to syncInternalMediaSession and invokes onCarScreenInvalidate, so both read the new values. An
 * item that ends loops back to its start. Errors on a normal source fall back to a built-in
 * offline demo video.
 */
package com.pridalio.car.player

import android.content.Context
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import com.pridalio.car.data.StreamRepository
import com.pridalio.car.diag.DiagnosticsLogger
import kotlinx.coroutines.flow.update

/**
 * Holds the player whose duration it reads and the context used to build the repository for the
 * offline fallback.
 */
internal class PlayerStateListener(
    private val player: ExoPlayer,
    private val appContext: Context
) : Player.Listener {

    override fun onPlaybackStateChanged(playbackState: Int) {
        val stateName = when (playbackState) {
            Player.STATE_IDLE -> "IDLE"
            Player.STATE_BUFFERING -> "BUFFERING"
            Player.STATE_READY -> "READY"
            Player.STATE_ENDED -> "ENDED"
            else -> "UNKNOWN($playbackState)"
        }
        DiagnosticsLogger.logInfo(
            "Player",
            "State=$stateName target=${PridaLioPlayerController._state.value.activeSurfaceTarget} item='${PridaLioPlayerController._state.value.activeItem?.title ?: "?"}'"
        )
        when (playbackState) {
            Player.STATE_READY -> {
                // Accepts only a positive, known duration; otherwise it falls back to the active
                // item's stored duration, then 0L. For a stream that reports C.TIME_UNSET while
                // its item stores 120000, durationMs becomes 120000.
                val d = player.duration.takeIf { it > 0 && it != C.TIME_UNSET }
                PridaLioPlayerController._state.update {
                    it.copy(
                        isPlaying = player.isPlaying,
                        isBuffering = false,
                        durationMs = d
                            ?: PridaLioPlayerController._state.value.activeItem?.durationMs
                            ?: 0L,
                        errorMessage = null
                    )
                }
                PridaLioPlayerController.startProgressLoop()
            }
            // Buffering is cleared again by READY, IDLE or the start of playback.
            Player.STATE_BUFFERING -> {
                PridaLioPlayerController._state.update { it.copy(isBuffering = true) }
            }
            Player.STATE_ENDED -> {
                // An ended item is rewound and replayed, so a single video loops.
                player.seekTo(0L)
                player.play()
            }
            Player.STATE_IDLE -> {
                PridaLioPlayerController._state.update { it.copy(isBuffering = false) }
            }
        }
        // Runs for every state after the update above, so the session and car screen see the new
        // values.
        PridaLioPlayerController.syncInternalMediaSession(PridaLioPlayerController._state.value)
        PridaLioPlayerController.onCarScreenInvalidate?.invoke()
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        PridaLioPlayerController._state.update {
            // Starting to play clears buffering; stopping keeps the existing flag, because a stall
            // may still be buffering.
            it.copy(isPlaying = isPlaying, isBuffering = if (isPlaying) false else it.isBuffering)
        }
        if (isPlaying) {
            PridaLioPlayerController.startProgressLoop()
        }
        PridaLioPlayerController.syncInternalMediaSession(PridaLioPlayerController._state.value)
        PridaLioPlayerController.onCarScreenInvalidate?.invoke()
    }

    override fun onRenderedFirstFrame() {
        // Records that the output surface has received its first decoded frame.
        PridaLioPlayerController._state.update { it.copy(hasRenderedFirstFrame = true) }
        DiagnosticsLogger.logInfo(
            "Player",
            "First video frame rendered (${PridaLioPlayerController._state.value.activeSurfaceTarget})"
        )
        PridaLioPlayerController.onCarScreenInvalidate?.invoke()
    }

    override fun onPlaybackSuppressionReasonChanged(playbackSuppressionReason: Int) {
        // Logs why playback is being suppressed, if it is.
        if (playbackSuppressionReason != Player.PLAYBACK_SUPPRESSION_REASON_NONE) {
            DiagnosticsLogger.logInfo(
                "Player",
                "Playback suppression reason=$playbackSuppressionReason"
            )
        }
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        // VideoSize reports 0x0 when the size is unknown; skipping that keeps the last real
        // dimensions.
        if (videoSize.width > 0 && videoSize.height > 0) {
            PridaLioPlayerController._state.update {
                it.copy(videoWidth = videoSize.width, videoHeight = videoSize.height)
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        DiagnosticsLogger.logError(
            "Player",
            "ExoPlayer error on '${PridaLioPlayerController._state.value.activeItem?.title ?: "?"}'",
            error
        )
        val activeItem = PridaLioPlayerController._state.value.activeItem
        // The offline demo is recognised by its id, so an error on the fallback itself is not
        // retried and cannot loop.
        val isOfflineDemo = activeItem?.id == "builtin_car_demo_mp4"
        if (activeItem != null && !isOfflineDemo) {
            val offlineDemo = StreamRepository(appContext).getBuiltInOfflineDemoVideo()
            PridaLioPlayerController._state.update {
                it.copy(
                    errorMessage =
                        "Source unreachable (${error.errorCodeName}). Reverting to offline demo video."
                )
            }
            PridaLioPlayerController.playVideoItem(appContext, offlineDemo, PridaLioPlayerController._state.value.playlist)
        } else {
            // When there is no active item, or the demo itself fails, playback is marked stopped
            // and the user is asked to pick another video.
            PridaLioPlayerController._state.update {
                it.copy(
                    isPlaying = false,
                    isBuffering = false,
                    errorMessage =
                        "Playback error: ${error.errorCodeName}. Tap Next or select another video."
                )
            }
            PridaLioPlayerController.syncInternalMediaSession(PridaLioPlayerController._state.value)
            PridaLioPlayerController.onCarScreenInvalidate?.invoke()
        }
    }

}
