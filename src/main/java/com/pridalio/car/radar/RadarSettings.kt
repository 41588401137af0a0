/*
 * Holds the driver's radar alert preferences. RadarAlertManager keeps one instance and hands it to
 * the notification helper with every alert; a change means assigning a new copy.
 */
package com.pridalio.car.radar

/**
 * Radar alert preferences.
 */
data class RadarSettings(
    /** Scales the speed-based alert distance; 1.5 warns at 1350 m where 900 m is the default. */
    val alertDistanceMultiplier: Float = 1.0f,

    /**
     * Plays the short warning tones, lets the notification alert with sound and speaks each new
     * alert and each passed camera.
     */
    val soundAlertsEnabled: Boolean = true
)
