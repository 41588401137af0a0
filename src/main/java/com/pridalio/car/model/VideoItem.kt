/*
 * Immutable record for one video: id, title, subtitle, uri and sourceType are required, and the
 * rest default to zero, false, empty or "General".
 */
package com.pridalio.car.model

data class VideoItem(
    val id: String,
    val title: String,
    val subtitle: String,
    val uri: String,
    val sourceType: VideoSourceType,
    val category: String = "General",
    val durationMs: Long = 0L,
    val isLive: Boolean = false,
    val isFavorite: Boolean = false,
    val lastPositionMs: Long = 0L,
    val resolution: String = ""
)
