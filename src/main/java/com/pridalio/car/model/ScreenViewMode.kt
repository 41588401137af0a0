package com.pridalio.car.model

/**
 * Lists the screen layouts, each paired with the label text it displays.
 */
enum class ScreenViewMode(val label: String) {
    SPLIT_SCREEN("Split Screen"),
    FULL_MAP("Radar Map"),
    FULL_VIDEO("Full Video"),
    DRIVE_ARCADE("Drive Arcade"),
    WEB_BROWSER("YouTube / Web"),
    BROWSE("Browse")
}
