/*
 * Large-key keyboard drawn in the app for typing a web address or search while the car screen is
 * in use. It shows the current query above rows of keys. A key appends its character, Space a
 * blank and the backspace key drops the last character, each through onQueryChanged; Enter calls
 * onEnterPressed and Done calls onDismiss. The query itself is held by the caller.
 */
package com.pridalio.car.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Character rows, top to bottom. */
private val KEY_ROWS = listOf("1234567890", "qwertyuiop", "asdfghjkl.", "zxcvbnm/:-")

@Composable
internal fun OnScreenCarKeyboard(
    query: String,
    onQueryChanged: (String) -> Unit,
    onEnterPressed: () -> Unit,
    onDismiss: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().background(Color(0xFF0E1420)).padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                query.ifEmpty { " " },
                color = TextPrimary,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.weight(1f),
            )
            TextButton(onClick = onDismiss) { DoneButtonContent() }
        }
        KEY_ROWS.forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                row.forEach { char -> CarKey(char.toString()) { onQueryChanged(query + char) } }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            CarKey("Space", weight = 3f) { onQueryChanged("$query ") }
            CarKey("⌫", weight = 1f) { onQueryChanged(query.dropLast(1)) }
            CarKey("Enter", weight = 2f) { onEnterPressed() }
        }
    }
}

/** One key: its label on a rounded tile that shares the row's width by [weight]. */
@Composable
private fun RowScope.CarKey(label: String, weight: Float = 1f, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .weight(weight)
            .clip(RoundedCornerShape(6.dp))
            .background(Color(0xFF1A2B45))
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = TextPrimary, fontSize = 14.sp)
    }
}
