/*
 * Draws a 16dp aspect-ratio icon tinted with the package-level TextPrimary color. It has a content
 * description for screen readers and no RowScope receiver, so any slot can host it.
 */
package com.pridalio.car.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AspectRatio
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val AspectRatioIcon: @Composable () -> Unit = {
    Icon(Icons.Default.AspectRatio, "Aspect Ratio", modifier = Modifier.size(16.dp), tint = TextPrimary)
}
