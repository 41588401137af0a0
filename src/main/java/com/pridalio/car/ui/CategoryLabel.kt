/*
 * Composable label that renders the fixed text for a category field.
 */
package com.pridalio.car.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun CategoryLabel() {
    Text("Category")
}
