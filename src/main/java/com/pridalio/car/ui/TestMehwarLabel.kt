/*
 * Compact 11sp RowScope label; the figure in parentheses is fixed text and is not derived from any
 * value.
 */
package com.pridalio.car.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val TestMehwarLabel: @Composable RowScope.() -> Unit = {
    Text("Test Mehwar (80)", fontSize = 11.sp)
}
