/*
 * Builds an add-site button body that the enclosing Row lays out left to right: a 16dp add icon, a
 * 4dp gap, then the label.
 */
package com.pridalio.car.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val AddSiteButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.Add, null, Modifier.size(16.dp))
    Spacer(Modifier.width(4.dp))
    Text("Add Site")
}
