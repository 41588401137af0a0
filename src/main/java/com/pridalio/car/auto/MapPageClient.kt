/*
 * Marks the map page as loaded and, while the presentation is showing, sends the current location,
 * speed and heading to the page's updateUserLocation script.
 */
package com.pridalio.car.auto

import android.webkit.WebView
import android.webkit.WebViewClient

internal class MapPageClient(private val presentation: CarVideoPresentation) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        // This is set even when the presentation is hidden, so later location updates can still
        // reach the page.
        presentation.isMapLoaded = true
        if (!presentation.isShowing) return
        val (lat, lon) = presentation.radarManager.currentLocation.value
        val speed = presentation.radarManager.currentSpeedKmh.value.toInt()
        val heading = presentation.radarManager.currentHeading.value.toFloat()
        view?.evaluateJavascript("updateUserLocation($lat, $lon, $speed, $heading);", null)
    }
}
