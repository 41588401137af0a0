/*
 * Bold black RowScope label for an update button, at 13sp, one step above the download label. Its
 * explicit color overrides the button's content color, so the background must contrast with black.
 */
package com.pridalio.car.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal val InstallUpdateNowLabel: @Composable RowScope.() -> Unit = {
    Text("Install Update Now", color = Color.Black, fontSize = 13.sp, fontWeight = FontWeight.Bold)
}
