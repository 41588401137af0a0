/*
 * RowScope button label for stopping the simulation, at 11sp like the two test labels beside it.
 */
package com.pridalio.car.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal val StopSimulationLabel: @Composable RowScope.() -> Unit = {
    Text("Stop Simulation", fontSize = 11.sp)
}
