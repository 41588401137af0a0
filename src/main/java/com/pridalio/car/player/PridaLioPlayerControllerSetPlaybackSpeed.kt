/*
 * Hands the current player to applySpeedAndMute; does nothing when no player exists.
 */
package com.pridalio.car.player

import com.pridalio.car.player.PridaLioPlayerController.applySpeedAndMute
import com.pridalio.car.player.PridaLioPlayerController.exoPlayer

suspend fun setPlaybackSpeed() {
    exoPlayer?.let { applySpeedAndMute(it) }
}
