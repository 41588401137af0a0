/*
 * Switches between play and pause on the shared player, and loads the active or first playlist
 * item when nothing is loaded; afterwards it syncs the media session and the car screen.
 */
package com.pridalio.car.player

import android.content.Context

import androidx.media3.common.Player
import com.pridalio.car.player.PridaLioPlayerController._state
import com.pridalio.car.player.PridaLioPlayerController.exoPlayer
import com.pridalio.car.player.PridaLioPlayerController.onCarScreenInvalidate
import com.pridalio.car.player.PridaLioPlayerController.playVideoItem
import com.pridalio.car.player.PridaLioPlayerController.requestCarAudioFocus
import com.pridalio.car.player.PridaLioPlayerController.syncInternalMediaSession
import com.pridalio.car.player.PridaLioPlayerController.syncPlayerOutputSurface
import kotlinx.coroutines.flow.update

/**
 * Play/pause no player interno.
 * Ao retomar, sincroniza a superfície de saída do mesmo [Player], sem criar nova instância.
 * Sem media carregada, reproduz o item ativo ou o primeiro da playlist.
 */
suspend fun togglePlayPause(appCtx: Context) {
    val player = exoPlayer
    // An idle player or a missing item counts as unloaded; playVideoItem then does the work, and
    // the session sync below is skipped.
    if (player == null || player.playbackState == Player.STATE_IDLE || player.currentMediaItem == null) {
        val toPlay = _state.value.activeItem ?: _state.value.playlist.firstOrNull() ?: return
        playVideoItem(appCtx, toPlay, _state.value.playlist)
        return
    }

    if (player.isPlaying) {
        player.pause()
        _state.update { it.copy(isPlaying = false) }
    } else {
        // Surface and audio focus are set up before play so that video and sound go to the car.
        syncPlayerOutputSurface(player)
        requestCarAudioFocus(appCtx)
        // Restarts from zero at the end or within 250 ms of it: with duration 120000, position
        // 119800 passes 119750, so it seeks to 0.
        if (
            player.playbackState == Player.STATE_ENDED ||
            (player.duration > 0L && player.currentPosition >= player.duration - 250)
        ) {
            player.seekTo(0L)
        }
        player.playWhenReady = true
        player.play()
        _state.update { it.copy(isPlaying = true) }
        PridaLioPlayerController.startProgressLoop()
    }
    syncInternalMediaSession(_state.value)
    // A null callback means the screen is not refreshed.
    onCarScreenInvalidate?.invoke()
}
