/*
 * Defines the selectable car skins, each pairing a stable id and display texts with a color set;
 * DriverProfile defaults to CYBER_GT.
 */
package com.pridalio.car.game

import androidx.compose.ui.graphics.Color

/**
 * Car skin definitions.
 * Each skin has a primary, glow and accent color.
 */
enum class CarSkin(
    val id: String,
    val displayName: String,
    val subtitle: String,
    val primaryColor: Color,
    val glowColor: Color,
    val accentColor: Color
) {
    /**
     * Each glow color repeats its skin's primary RGB at alpha 0x66 (102 of 255, about 40%
     * opacity), so it reads as a translucent halo.
     */
    CYBER_GT(
        id = "cyber_gt",
        displayName = "Cyber GT",
        subtitle = "Aero Hypercar • Neon Cyan",
        primaryColor = Color(0xFF00E5FF),
        glowColor = Color(0x6600E5FF),
        accentColor = Color(0xFF00B0FF)
    ),
    /**
     * The id strings are lowercase forms of the entry names.
     */
    STUTTGART_TURBO(
        id = "stuttgart_turbo",
        displayName = "Stuttgart Turbo",
        subtitle = "Track Coupe • Amber Gold",
        primaryColor = Color(0xFFFFB300),
        glowColor = Color(0x66FFB300),
        accentColor = Color(0xFFFF6F00)
    ),
    HYPERION_EV(
        id = "hyperion_ev",
        displayName = "Hyperion EV",
        subtitle = "Electric Concept • Plasma Violet",
        primaryColor = Color(0xFFD500F9),
        glowColor = Color(0x66D500F9),
        accentColor = Color(0xFF651FFF)
    );
}
