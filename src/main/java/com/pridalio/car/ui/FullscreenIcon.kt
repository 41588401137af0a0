/*
 * Draws an 18dp BrandCyan icon that shows CloseFullscreen while isFullscreen is true and
 * Fullscreen otherwise. The flag is fixed when the object is built, so a change needs a new
 * instance.
 */
package com.pridalio.car.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloseFullscreen
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class FullscreenIcon(private val isFullscreen: Boolean) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
            val icon = if (isFullscreen) Icons.Default.CloseFullscreen else Icons.Default.Fullscreen
            // Unlike MuteIcon, the tint here stays the same in both states.
            Icon(
                imageVector = icon,
                contentDescription = "Fullscreen",
                tint = BrandCyan,
                modifier = Modifier.size(18.dp)
            )
    }
}
