/*
 * Videos tab: buttons to pick a video file and to rescan the phone, then the local list (the
 * built-in demo, picked files and scanned videos as the caller gives them). A row tap plays the
 * video; the active one is outlined in the brand colour. VideoItemText is the title block that
 * the stream list uses too.
 */
package com.pridalio.car.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridalio.car.model.VideoItem

@Composable
internal fun LocalVideosTab(
    videos: List<VideoItem>,
    activeVideoId: String?,
    onPlayLocalVideo: (VideoItem) -> Unit,
    onPickFile: () -> Unit,
    onRefresh: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Button(onClick = onPickFile, modifier = Modifier.weight(1f)) {
                Icon(Icons.Default.FolderOpen, null, Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text("Pick Video File", fontSize = 13.sp)
            }
            OutlinedButton(onClick = onRefresh, modifier = Modifier.weight(1f)) { ScanPhoneVideosButtonContent() }
        }
        LazyColumn(contentPadding = PaddingValues(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            items(videos) { video ->
                VideoItemText(
                    video,
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(Color(0xFF141C2B))
                        .border(1.dp, if (video.id == activeVideoId) BrandCyan else Color.Transparent, RoundedCornerShape(10.dp))
                        .clickable { onPlayLocalVideo(video) }
                        .padding(horizontal = 10.dp),
                )
            }
        }
    }
}

/** Title, subtitle, and category with resolution of one video, one line each. */
@Composable
internal fun VideoItemText(item: VideoItem, modifier: Modifier) {
    Column(modifier = modifier.padding(vertical = 8.dp)) {
        Text(item.title, color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(item.subtitle, color = TextSecondary, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text("${item.category} • ${item.resolution}", color = BrandCyan, fontSize = 10.sp)
    }
}
