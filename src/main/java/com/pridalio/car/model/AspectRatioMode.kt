package com.pridalio.car.model

enum class AspectRatioMode(val label: String) {
    /**
     * Each label is the display text shown for its mode.
     */
    FIT("Fit Screen"), FILL("Fill / Zoom"), STRETCH("Full Stretch"), ULTRAWIDE("21:9 Car Wide")
}
