/*
 * Seeks the player to a clamped position, then copies that position into the UI state and the
 * media session.
 */
package com.pridalio.car.player

import kotlinx.coroutines.flow.update

/** Seek absoluto, limitado à durationMs da UI quando esta é conhecida. */
suspend fun seekTo(positionMs: Long) {
    val player = PridaLioPlayerController.exoPlayer ?: return
    val dur = PridaLioPlayerController._state.value.durationMs
    // With durationMs 60000, 75000 becomes 60000 and -500 becomes 0; an unknown duration (0) keeps
    // only the lower bound.
    val target =
        if (dur > 0L) {
            positionMs.coerceIn(0L, dur)
        } else {
            positionMs.coerceAtLeast(0L)
        }
    player.seekTo(target)
    PridaLioPlayerController._state.update { it.copy(positionMs = target) }
    PridaLioPlayerController.syncInternalMediaSession(PridaLioPlayerController._state.value)
}
