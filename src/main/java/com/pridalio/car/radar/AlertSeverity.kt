/*
 * Defines four alert levels; their declaration order runs from no alert up to overspeed.
 */
package com.pridalio.car.radar

/**
 * Radar alert severity levels.
 *
 * - NONE: No alert.
 * - APPROACHING: Camera ahead.
 * - IMMINENT: Camera close by.
 * - OVERSPEED: Current speed exceeds camera limit.
 */
enum class AlertSeverity {
    NONE,
    APPROACHING,
    IMMINENT,
    OVERSPEED
}
