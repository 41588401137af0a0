/*
 * Reattaches output to a player that already has media, or otherwise reloads the remembered item
 * through playVideoItem.
 */
package com.pridalio.car.player

import androidx.media3.common.Player
import com.pridalio.car.player.PridaLioPlayerController._state
import com.pridalio.car.player.PridaLioPlayerController.appContextRef
import com.pridalio.car.player.PridaLioPlayerController.exoPlayer
import com.pridalio.car.player.PridaLioPlayerController.playVideoItem
import com.pridalio.car.player.PridaLioPlayerController.requestCarAudioFocus
import com.pridalio.car.player.PridaLioPlayerController.syncPlayerOutputSurface

/** Mantém o mesmo URL; não reproduz automaticamente se estivesse pausado. Restaura se player foi libertado. */
suspend fun setViewMode() {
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
        return
    }
    // Falls back from the active item to the first playlist entry; an empty playlist or a missing
    // context ends silently.
    val toPlay =
        _state.value.activeItem
            ?: _state.value.playlist.firstOrNull()
            ?: return
    val c = ctx ?: return
    playVideoItem(c, toPlay, _state.value.playlist)
}
