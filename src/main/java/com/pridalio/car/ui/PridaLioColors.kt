/*
 * The package-level colours that the icon and label pieces of the phone screens read.
 */
package com.pridalio.car.ui

import androidx.compose.ui.graphics.Color

/** Main text and icon colour on the dark screens. */
internal val TextPrimary = Color(0xFFEAF2FF)

/** Muted text and icon colour, the same grey as the unselected bottom bar items. */
internal val TextSecondary = Color(0xFF8A99AD)

/** Accent colour, the same cyan as the selected bottom bar item. */
internal val BrandCyan = Color(0xFF00E5FF)

/** Warning colour, the same red as the delete icon. */
internal val DangerRed = Color(0xFFEF5350)
