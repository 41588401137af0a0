/*
 * Renders the add-portal title text as a plain composable lambda.
 */
package com.pridalio.car.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val AddWebVideoPortalTitle: @Composable () -> Unit = {
    Text("Add Web Video Portal")
}
