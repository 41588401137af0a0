/*
 * Decorative search icon. Its null content description keeps screen readers from announcing it,
 * and its color comes from a hard-coded ARGB tint, not the theme.
 */
package com.pridalio.car.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val SearchIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Search, null, tint = Color(0xFF8A99AD))
}
