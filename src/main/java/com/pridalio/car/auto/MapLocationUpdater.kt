/*
 * Sends a new location, with the current speed and heading, to the map page's script. It does this
 * only while the presentation is showing and the map page has finished loading.
 */
package com.pridalio.car.auto

import android.webkit.WebView

private class MapLocationUpdater(private val presentation: CarVideoPresentation) {
    fun update(loc: Pair<Double, Double>) {
        val (lat, lon) = loc
        if (!presentation.isShowing || !presentation.isMapLoaded) return
        val speed = presentation.radarManager.currentSpeedKmh.value.toInt()
        val heading = presentation.radarManager.currentHeading.value.toFloat()
        presentation.mapWebView?.evaluateJavascript("updateUserLocation($lat, $lon, $speed, $heading);", null)
    }
}
