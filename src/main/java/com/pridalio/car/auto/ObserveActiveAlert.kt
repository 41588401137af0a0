/*
 * Mirrors radarManager's active alert into the map web page through its updateAlert script,
 * filling the banner for an alert and clearing it on null.
 */
package com.pridalio.car.auto

import kotlinx.coroutines.flow.collectLatest

internal suspend fun CarVideoPresentation.observeActiveAlert() {
    radarManager.activeAlert.collectLatest { alert ->
        if (isShowing && isMapLoaded) {
            if (alert != null) {
                val title = if (alert.isOverspeed) "🚨 OVERSPEED DETECTED" else "⚠️ SPEED CAMERA AHEAD"
                // Escape the road name so it stays inside the single-quoted JS string
                val subtitle = "${alert.camera.speedLimit} km/h in ${alert.distanceFormatted} • ${alert.camera.road.replace("\\", "\\\\").replace("'", "\\'")}"
                mapWebView?.evaluateJavascript(
                    "updateAlert(true, '$title', '$subtitle', ${alert.isOverspeed});",
                    null
                )
            } else {
                // A null alert hides the banner and passes empty texts.
                mapWebView?.evaluateJavascript(
                    "updateAlert(false, '', '', false);",
                    null
                )
            }
        }
    }
}
