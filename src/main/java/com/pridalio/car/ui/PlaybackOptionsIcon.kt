/*
 * Renders a 16 dp tune icon marking playback options, tinted with the secondary text colour
 * resolved from this package.
 */
package com.pridalio.car.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun PlaybackOptionsIcon() {
    // This description is what accessibility services announce for the icon.
    Icon(Icons.Default.Tune, "Playback Options", Modifier.size(16.dp), tint = TextSecondary)
}
