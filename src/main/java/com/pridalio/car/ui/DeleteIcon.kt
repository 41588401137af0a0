/*
 * Draws a delete icon at the icon's default size. It uses a hard-coded ARGB tint rather than a
 * theme color, and has a content description for screen readers.
 */
package com.pridalio.car.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val DeleteIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Delete, "Delete", tint = Color(0xFFEF5350))
}
