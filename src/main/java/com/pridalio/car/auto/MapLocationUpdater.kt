/*
 * Sends a new location, with the current speed and heading, to the map page's script. It does this
 * only while the presentation is showing and the map page has finished loading. The presentation's
 * observeCurrentLocation collects with it through currentLocationCollector.
 */
package com.pridalio.car.auto

private class MapLocationUpdater(private val presentation: CarVideoPresentation) {
    fun update(loc: Pair<Double, Double>) {
        val (lat, lon) = loc
        if (!presentation.isShowing || !presentation.isMapLoaded) return
        val speed = presentation.radarManager.currentSpeedKmh.value.toInt()
        val heading = presentation.radarManager.currentHeading.value.toFloat()
        presentation.mapWebView?.evaluateJavascript("updateUserLocation($lat, $lon, $speed, $heading);", null)
    }
}

/**
 * The collector that observeCurrentLocation hands each location to: a MapLocationUpdater for the
 * given presentation.
 */
internal fun currentLocationCollector(presentation: CarVideoPresentation): suspend (Pair<Double, Double>) -> Unit {
    val updater = MapLocationUpdater(presentation)
    return { loc -> updater.update(loc) }
}
