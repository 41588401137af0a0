/*
 * Passes the player to applySpeedAndMute; without a player nothing happens.
 */
package com.pridalio.car.player

import com.pridalio.car.player.PridaLioPlayerController.applySpeedAndMute
import com.pridalio.car.player.PridaLioPlayerController.exoPlayer

suspend fun toggleMute() {
    exoPlayer?.let { applySpeedAndMute(it) }
}
