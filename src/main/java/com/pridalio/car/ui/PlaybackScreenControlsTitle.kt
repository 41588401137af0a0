/*
 * Renders the bold 16 sp playback and screen controls heading in the primary text colour resolved
 * from this package.
 */
package com.pridalio.car.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun PlaybackScreenControlsTitle() {
    Text("Playback & Screen Controls", color = TextPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
}
