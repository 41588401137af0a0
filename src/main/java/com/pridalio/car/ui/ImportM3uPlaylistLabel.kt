/*
 * Composable label that renders the fixed heading for importing an M3U playlist.
 */
package com.pridalio.car.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun ImportM3uPlaylistLabel() {
    Text("Import M3U / IPTV Playlist")
}
