/*
 * Streams tab: buttons to add a stream URL or import an M3U playlist, then the stream list. A row
 * tap plays the stream, the star toggles its favourite flag and the bin deletes it; the caller
 * does each of these. The active stream is outlined in the brand colour.
 */
package com.pridalio.car.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.pridalio.car.model.VideoItem

/**
 * Holds no state of its own: the list, the active id and every change come from the caller, so a
 * star or a delete shows only once the caller passes a new streams list.
 */
@Composable
internal fun StreamsAndIptvTab(
    streams: List<VideoItem>,
    activeStreamId: String?,
    onPlayStream: (VideoItem) -> Unit,
    onToggleStar: (VideoItem) -> Unit,
    onDeleteStream: (VideoItem) -> Unit,
    onAddStream: () -> Unit,
    onImportM3u: () -> Unit,
) {
    // The button row keeps its height, and the list below takes the rest of the column.
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Both buttons get weight 1f, so they split the row's width evenly whatever their
            // labels are.
            Button(onClick = onAddStream, modifier = Modifier.weight(1f)) { AddStreamUrlButtonContent() }
            OutlinedButton(onClick = onImportM3u, modifier = Modifier.weight(1f)) { ImportM3uIptvButtonContent() }
        }
        // Spacing and content padding are on the lazy list itself, so the first and last rows keep
        // an 8 dp gap from the edges while scrolling.
        LazyColumn(contentPadding = PaddingValues(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // Rows follow the list's order. Each row gets a 1 dp border, cyan only when stream.id
            // equals activeStreamId; other rows get a transparent border of the same width, so the
            // layout does not shift when the active stream changes.
            items(streams) { stream ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color(0xFF141C2B))
                        .border(1.dp, if (stream.id == activeStreamId) BrandCyan else Color.Transparent, RoundedCornerShape(10.dp))
                        .padding(start = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Only the text area, which takes all width left after the two icons, starts
                    // playback, so a tap on the star or the bin never also plays the stream.
                    VideoItemText(stream, Modifier.weight(1f).clickable { onPlayStream(stream) })
                    // The star only reports the tap; the filled or empty icon follows isFavorite
                    // in the list the caller passes next.
                    IconButton(onClick = { onToggleStar(stream) }) {
                        // The content description names what a tap will do, so a favourite is read
                        // out as "Unstar"; favourites are tinted amber, the rest grey.
                        Icon(
                            if (stream.isFavorite) Icons.Default.Star else Icons.Default.StarBorder,
                            if (stream.isFavorite) "Unstar" else "Star",
                            tint = if (stream.isFavorite) Color(0xFFFFC107) else TextSecondary,
                        )
                    }
                    // The bin hands the stream straight to onDeleteStream; any confirmation is
                    // left to the caller.
                    IconButton(onClick = { onDeleteStream(stream) }, content = DeleteIcon)
                }
            }
        }
    }
}
