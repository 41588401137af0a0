/*
 * Fills a row-scoped slot, such as a button's content, with a refresh icon, a 6 dp gap and a 13 sp
 * scan label laid out left to right.
 */
package com.pridalio.car.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.ScanPhoneVideosButtonContent() {
    // With no content description, accessibility services treat the icon as decorative and read
    // only the label text.
    Icon(Icons.Default.Refresh, null, Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("Scan Phone Videos", fontSize = 13.sp)
}
