/*
 * Bold 12sp RowScope label for an update button. Setting the color explicitly keeps the text black
 * whatever content color the button provides, so the button's background must contrast with black.
 */
package com.pridalio.car.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal val DownloadInstallUpdateLabel: @Composable RowScope.() -> Unit = {
    Text("Download & Install Update", color = Color.Black, fontSize = 12.sp, fontWeight = FontWeight.Bold)
}
