package com.pridalio.car.model

/**
 * Immutable web bookmark where only useDesktopAgent has a default, false.
 */
data class WebBookmark(
    val id: String,
    val title: String,
    val url: String,
    val badge: String,
    val accentColorHex: Long,
    val useDesktopAgent: Boolean = false
)
