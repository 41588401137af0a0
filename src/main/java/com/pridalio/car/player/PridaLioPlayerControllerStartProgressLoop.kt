/*
 * Polls the player every 500 ms while the coroutine is active and copies position and duration
 * into the shared UI state; it never stops on its own, so the caller's scope must be cancelled.
 */
package com.pridalio.car.player

import androidx.media3.common.C
import com.pridalio.car.player.PridaLioPlayerController._state
import com.pridalio.car.player.PridaLioPlayerController.exoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive

suspend fun CoroutineScope.startProgressLoop() {
    while (isActive) {
        exoPlayer?.let { player ->
            if (_state.value.isPlaying) {
                try {
                    val position = player.currentPosition.coerceAtLeast(0L)
                    val durationRaw = player.duration
                    val duration =
                        if (durationRaw > 0L && durationRaw != C.TIME_UNSET) {
                            durationRaw
                        } else {
                            null
                        }
                    // A duration of C.TIME_UNSET or 0 keeps the previous durationMs, so seekTo
                    // keeps its clamp once a real value has arrived.
                    val durationMs = duration ?: _state.value.durationMs
                    _state.update { current ->
                        current.copy(
                            positionMs = position,
                            durationMs = durationMs,
                        )
                    }
                } catch (e: Exception) {
                    // Leitura falhada; tenta de novo no próximo ciclo.
                }
            }
        }
        delay(500L)
    }
}
