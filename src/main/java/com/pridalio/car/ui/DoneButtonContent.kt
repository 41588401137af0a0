/*
 * Button content showing a bold Done label in the brand cyan colour resolved from this package,
 * for a RowScope slot.
 */
package com.pridalio.car.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun RowScope.DoneButtonContent() {
    Text("Done", color = BrandCyan, fontWeight = FontWeight.Bold)
}
