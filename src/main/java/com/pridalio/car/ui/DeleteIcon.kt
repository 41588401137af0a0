/*
 * Draws a delete icon at the icon's default size. It is tinted DangerRed rather than a
 * theme color, and has a content description for screen readers.
 */
package com.pridalio.car.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val DeleteIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Delete, "Delete", tint = DangerRed)
}
