/*
 * Rewrites the speed badge on every speed update, using the alert active at that moment. With an
 * alert the text is red and includes the camera's speed limit; otherwise it shows the speed in
 * cyan.
 */
package com.pridalio.car.auto

import android.graphics.Color

import kotlinx.coroutines.flow.collectLatest

internal class RadarStateObserver(private val presentation: CarVideoPresentation) {
    suspend fun observe() {
        // This suspends for as long as the calling coroutine runs. An alert change alone does not
        // refresh the badge until the next speed value arrives.
        presentation.radarManager.currentSpeedKmh.collectLatest { speed ->
            val alert = presentation.radarManager.activeAlert.value
            if (alert != null) {
                presentation.speedBadge.text = "🚨 ${speed}km/h (${alert.camera.speedLimit})"
                presentation.speedBadge.setTextColor(Color.parseColor("#FF5252"))
            } else {
                presentation.speedBadge.text = "$speed km/h"
                presentation.speedBadge.setTextColor(Color.parseColor("#00E5FF"))
            }
        }
    }
}
