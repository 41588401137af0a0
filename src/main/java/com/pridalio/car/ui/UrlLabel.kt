/*
 * Text lambda with no receiver, fitting a text field's label slot.
 */
package com.pridalio.car.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val UrlLabel: @Composable () -> Unit = {
    Text("URL")
}
