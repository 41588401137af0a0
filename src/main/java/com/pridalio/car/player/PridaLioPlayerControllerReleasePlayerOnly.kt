/*
 * Stops playback and clears the queue on the existing player, then marks the car surface as
 * absent.
 */
package com.pridalio.car.player

import kotlinx.coroutines.flow.update

/** Para o player e limpa os itens de media; atualiza o estado da UI. */
suspend fun releasePlayerOnly() {
    PridaLioPlayerController.exoPlayer?.run {
        try {
            stop()
            clearMediaItems()
        } catch (e: Exception) {
            // Erros ao parar o player são ignorados.
        }
    }
    // This runs even when there is no player or when stopping fails.
    PridaLioPlayerController._state.update {
        it.copy(
            hasCarSurface = false,
        )
    }
}
