/*
 * Composable label that renders the fixed text naming the channel or video title field.
 */
package com.pridalio.car.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun ChannelOrVideoTitleLabel() {
    Text("Channel or Video Title")
}
