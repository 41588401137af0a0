/*
 * Fills a row-scoped slot, such as a button's content, with an add icon, a 6 dp gap and a bold 13
 * sp label, placed left to right.
 */
package com.pridalio.car.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.AddStreamUrlButtonContent() {
    // The null description marks the icon as decorative, so the label text alone conveys the
    // action.
    Icon(Icons.Default.Add, null, Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("Add Stream URL", fontSize = 13.sp, fontWeight = FontWeight.Bold)
}
