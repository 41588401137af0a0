/*
 * Button content with the cancel text, callable only from a RowScope slot.
 */
package com.pridalio.car.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
private fun RowScope.CancelButtonContent() {
    Text("Cancel")
}
