/*
 * Draws a 16dp speaker icon from a PlayerUiState snapshot. When muted, it shows VolumeOff tinted
 * DangerRed; otherwise it shows VolumeUp in TextPrimary. The state is captured at construction, so
 * showing a changed mute flag needs a new instance.
 */
package com.pridalio.car.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pridalio.car.player.PlayerUiState

internal class MuteIcon(private val playerState: PlayerUiState) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
            val icon = if (playerState.isMuted) Icons.Default.VolumeOff else Icons.Default.VolumeUp
            val color = if (playerState.isMuted) DangerRed else TextPrimary
            // The content description stays "Mute" in both states.
            Icon(
                imageVector = icon,
                contentDescription = "Mute",
                tint = color,
                modifier = Modifier.size(16.dp)
            )
    }
}
