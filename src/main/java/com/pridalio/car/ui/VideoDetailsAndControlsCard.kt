/*
 * The card under the video stage: what is playing (the active item, or the page in web mode),
 * the output and live radar speed, and one chip per screen view mode, the current one selected.
 * A chip tap and a thumbnail tap only call back; the caller switches the mode.
 */
package com.pridalio.car.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.OndemandVideo
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridalio.car.model.ScreenViewMode
import com.pridalio.car.player.PlayerUiState
import com.pridalio.car.radar.RadarAlertManager

/**
 * The radar line reads the manager's speed and active alert flows, so it follows live fixes and
 * test drives.
 */
@Composable
internal fun VideoDetailsAndControlsCard(
    state: PlayerUiState,
    viewMode: ScreenViewMode,
    onSetViewMode: (ScreenViewMode) -> Unit,
    onThumbnailClick: () -> Unit,
    radarManager: RadarAlertManager,
) {
    // Both flows are read through collectAsState, which needs no initial value here, so each is a
    // StateFlow; the card recomposes whenever the manager publishes a new speed or alert.
    val speedKmh by radarManager.currentSpeedKmh.collectAsState()
    // A null alert means no camera ahead, and the subtitle then drops its camera part.
    val alert by radarManager.activeAlert.collectAsState()
    // Padding before the clip is the card's outer margin, and padding after the background is the
    // inner space, so the rounded dark tile sits 8 dp in from the edges with 10 dp inside it.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(8.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFF141C2B))
            .padding(10.dp)
    ) {
        // Header: a fixed-size thumbnail, then a weighted text column that takes the remaining
        // width and ellipsises.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The 56x32 dp tile shows only a video icon, not a frame of the video; it is the one
            // clickable part of the header.
            Box(
                modifier = Modifier
                    .size(56.dp, 32.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color(0xFF1A2B45))
                    .clickable(onClick = onThumbnailClick),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Default.OndemandVideo, "Video thumbnail", tint = BrandCyan)
            }
            Spacer(Modifier.width(10.dp))
            Column(modifier = Modifier.weight(1f)) {
                // The Elvis operator binds only to the else branch, so web mode shows activeWebUrl
                // as it is, even when empty, and "Nothing playing" appears only outside web mode
                // with no active item.
                Text(
                    if (state.isWebMode) state.activeWebUrl else state.activeItem?.title ?: "Nothing playing",
                    color = TextPrimary,
                    fontWeight = FontWeight.Bold,
                    fontSize = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // For example, with target CAR, display "Android Auto Display (800x480)", speed 0
                // and no alert, this reads "CAR • Android Auto Display (800x480) • Radar 0 km/h".
                // An alert appends its camera's speed limit and formatted distance.
                Text(
                    "${state.activeSurfaceTarget} • ${state.carDisplayName} • Radar $speedKmh km/h" +
                        (alert?.let { " • ${it.camera.speedLimit} cam in ${it.distanceFormatted}" } ?: ""),
                    color = TextSecondary,
                    fontSize = 11.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Inside the Column only the 8 dp height of this spacer matters.
        Spacer(Modifier.size(8.dp))
        // Section heading for the view mode chips below.
        Row(verticalAlignment = Alignment.CenterVertically) {
            PlaybackOptionsIcon()
            Spacer(Modifier.width(6.dp))
            PlaybackScreenControlsTitle()
        }
        // Chips are not wrapped; the row scrolls sideways, so every mode stays reachable when they
        // don't fit the card's width.
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // One chip per enum entry, in declaration order. The chip equal to viewMode is
            // selected, and a tap only passes its mode to onSetViewMode, so the selection moves
            // when the caller passes the new mode.
            ScreenViewMode.entries.forEach { mode ->
                FilterChip(
                    selected = mode == viewMode,
                    onClick = { onSetViewMode(mode) },
                    label = { Text(mode.label, fontSize = 11.sp) },
                )
            }
        }
    }
}
