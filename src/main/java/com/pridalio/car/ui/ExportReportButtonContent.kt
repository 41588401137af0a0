/*
 * Supplies the row content of the export button. While exporting.value is true, it shows a small
 * spinner, a gap and "Building report…"; otherwise it shows the export label. Reading the
 * MutableState during composition means flipping it recomposes this content and swaps the two
 * layouts.
 */
package com.pridalio.car.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class ExportReportButtonContent(private val exporting: MutableState<Boolean>) : @Composable (RowScope) -> Unit {

    @Composable
    override fun invoke(p1: RowScope) {
            if (exporting.value) {
                // The spinner is sized at 16dp with a 2dp stroke to sit on the 12sp text line.
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp,
                    color = Color(0xFF04161E),
                )
                // An 8dp gap keeps the spinner from touching the label.
                Spacer(Modifier.width(8.dp))
                Text("Building report…", fontSize = 12.sp, fontWeight = FontWeight.Bold)
            } else {
                Text("📤 Export & Share Report", fontSize = 12.sp, fontWeight = FontWeight.Bold)
            }
    }
}
