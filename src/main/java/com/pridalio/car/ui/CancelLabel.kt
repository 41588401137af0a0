/*
 * Provides the cancel label as a RowScope lambda for Button content slots.
 */
package com.pridalio.car.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val CancelLabel: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}
