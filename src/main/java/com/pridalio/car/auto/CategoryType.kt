/*
 * Enumerates the four content kinds offered as menu categories.
 */
package com.pridalio.car.auto

// ── Menu Categories ───────────────────────────────────────────────────

enum class CategoryType {
    LOCAL_VIDEOS,
    STREAMS,
    WEB_BOOKMARKS,
    FAVORITES
}
