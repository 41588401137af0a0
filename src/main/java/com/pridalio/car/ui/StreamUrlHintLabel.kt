/*
 * Composable hint label showing which stream URL forms the input expects.
 */
package com.pridalio.car.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun StreamUrlHintLabel() {
    Text("Stream URL (.m3u8, .mp4, rtsp://)")
}
