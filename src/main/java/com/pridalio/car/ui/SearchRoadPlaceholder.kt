/*
 * Placeholder lambda for a road search field, set to 12sp so the hint stays small.
 */
package com.pridalio.car.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val SearchRoadPlaceholder: @Composable () -> Unit = {
    Text("Search road (Ring Road, Suez, Alex...)", fontSize = 12.sp)
}
