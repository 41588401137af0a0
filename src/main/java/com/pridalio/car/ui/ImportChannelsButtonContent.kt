/*
 * Button content showing the import-channels text; its RowScope receiver means it can only be
 * called inside a row-scoped slot.
 */
package com.pridalio.car.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ImportChannelsButtonContent() {
    Text("Import Channels")
}
