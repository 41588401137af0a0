/*
 * Holds one camera alert's data for display, with a helper that turns the distance in meters into
 * a short label. All fields are read-only, so a new reading needs a new instance or copy.
 */
package com.pridalio.car.radar

/**
 * Radar alert to be displayed to the driver.
 *
 * Contains the information needed to render an alert:
 * - Camera + distance + current speed.
 * - Severity.
 * - Overspeed flag.
 */
data class RadarAlert(
    /** The camera that triggered this alert */
    val camera: RadarCamera,

    /** Distance to camera in meters */
    val distanceMeters: Float,

    /** Current vehicle speed in km/h */
    val currentSpeedKmh: Int,

    /** True if current speed exceeds camera limit */
    val isOverspeed: Boolean,

    /** Overall alert severity */
    val severity: AlertSeverity,

    /** Bearing difference (degrees) between user and camera */
    val bearingDifference: Float? = null
) {
    /** Format distance for display */
    val distanceFormatted: String
        get() = when {
            // From 1000 m it shows kilometres to one decimal, so 1530 gives "1.5 km". Below that,
            // meters are truncated, so 999.9 gives "999 m".
            distanceMeters >= 1000 -> "%.1f km".format(distanceMeters / 1000)
            else -> "${distanceMeters.toInt()} m"
        }
}
