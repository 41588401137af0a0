/*
 * Draws the bottom navigation bar for the main screen as a composable function object. Every tab
 * writes its fixed index into the shared MutableIntState when tapped. The item whose index equals
 * the current value is drawn as selected. Because intValue is read during composition, any change
 * to the state, whether from here or from another holder of it, recomposes the bar with the new
 * highlight.
 */
package com.pridalio.car.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.VideoFile
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Bottom [NavigationBar] switching between the main screen tabs. */
internal class PridaLioMainScreenNavBar(
    private val selectedTab: MutableIntState,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
            NavigationBar(
                containerColor = Color(0xFF0E1420),
                tonalElevation = 8.dp
            ) {
                // Indices run 0 to 4 and must agree with whatever the state holder maps them to; a
                // value outside that range leaves no item highlighted.
                val tabs = listOf(
                    Triple(0, "Streams", Icons.Default.LiveTv),
                    Triple(1, "Videos", Icons.Default.VideoFile),
                    Triple(2, "Web", Icons.Default.Language),
                    Triple(3, "Egypt Radars", Icons.Default.Speed),
                    Triple(4, "Car Config", Icons.Default.DirectionsCar)
                )
                // Each Triple is destructured into its index, label and icon, and the label also
                // serves as the icon's content description. For example, tapping "Web" sets
                // intValue to 2, and on the next composition only that item compares equal, so
                // only it gets the cyan colors.
                tabs.forEach { (idx, label, icon) ->
                    NavigationBarItem(
                        selected = selectedTab.intValue == idx,
                        onClick = { selectedTab.intValue = idx },
                        icon = { Icon(icon, contentDescription = label) },
                        label = { Text(label) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = BrandCyan,
                            selectedTextColor = BrandCyan,
                            indicatorColor = Color(0xFF1A2B45),
                            unselectedIconColor = TextSecondary,
                            unselectedTextColor = TextSecondary
                        )
                    )
                }
            }
    }
}
