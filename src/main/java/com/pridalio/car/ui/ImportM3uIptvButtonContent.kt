/*
 * Fills a row-scoped slot with an 18 dp playlist icon, a 6 dp gap and a 13 sp import label, the
 * same layout as the scan button content.
 */
package com.pridalio.car.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlaylistAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.ImportM3uIptvButtonContent() {
    // The null description keeps accessibility services from announcing the icon apart from its
    // label.
    Icon(Icons.Default.PlaylistAdd, null, Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("Import M3U / IPTV", fontSize = 13.sp)
}
