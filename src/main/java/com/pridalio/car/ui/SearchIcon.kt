/*
 * Decorative search icon. Its null content description keeps screen readers from announcing it,
 * and it is tinted TextSecondary, not a theme colour.
 */
package com.pridalio.car.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val SearchIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Search, null, tint = TextSecondary)
}
