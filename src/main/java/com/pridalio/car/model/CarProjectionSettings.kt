/*
 * Immutable settings record with a default for every field, so a bare constructor call gives the
 * full default configuration and copy() derives changed settings.
 */
package com.pridalio.car.model

data class CarProjectionSettings(
    val autoPlayOnConnect: Boolean = true,
    val keepScreenAwake: Boolean = true,
    val bypassParkingRestriction: Boolean = true,
    val desktopUserAgentInWebView: Boolean = false,
    val adBlockerInWebView: Boolean = true,
    val defaultAspectRatio: AspectRatioMode = AspectRatioMode.FILL,
    val showOnScreenCarKeyboard: Boolean = true,
    val seekStepSeconds: Int = 10,
    val forceAudioOverCarMedia: Boolean = true,
    val directCarSurfaceMode: Boolean = false
)
