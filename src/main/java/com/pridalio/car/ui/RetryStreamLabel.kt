/*
 * Holds the retry label as a RowScope lambda, the shape a Material Button's content slot takes.
 */
package com.pridalio.car.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val RetryStreamLabel: @Composable RowScope.() -> Unit = {
    Text("Retry Stream")
}
