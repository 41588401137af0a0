/*
 * Composable label that renders the fixed prompt for adding a direct stream URL.
 */
package com.pridalio.car.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun AddDirectStreamUrlLabel() {
    Text("Add Direct Stream URL")
}
