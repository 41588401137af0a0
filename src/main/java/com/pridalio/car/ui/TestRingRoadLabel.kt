/*
 * Compact 11sp RowScope label; the figure in parentheses is fixed text and is not derived from any
 * value.
 */
package com.pridalio.car.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val TestRingRoadLabel: @Composable RowScope.() -> Unit = {
    Text("Test Ring Rd (90)", fontSize = 11.sp)
}
