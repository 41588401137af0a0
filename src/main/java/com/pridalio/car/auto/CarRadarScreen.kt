/*
 * Shows the radar state on the car display: live speed with the location source, the active
 * camera alert, and the nearest cameras from RadarAlertManager. It rebuilds its list whenever one
 * of the manager's flows changes, and collects them only while the screen is started. The row
 * count and row titles stay fixed, so the host takes each rebuild as a refresh of the same
 * template rather than a new step.
 */
package com.pridalio.car.auto

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.pridalio.car.radar.AlertSeverity
import com.pridalio.car.radar.RadarAlertManager
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch

/**
 * Car screen with the live radar state, pushed by the library root's "Egypt Speed Cameras" row.
 */
class CarRadarScreen(
    carContext: CarContext,
    private val radarManager: RadarAlertManager
) : Screen(carContext) {

    init {
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                merge(
                    radarManager.currentSpeedKmh,
                    radarManager.activeAlert,
                    radarManager.nearestCameras,
                    radarManager.isTracking,
                    radarManager.isSimulationActive
                ).collect { invalidate() }
            }
        }
    }

    override fun onGetTemplate(): Template {
        // Two rows for speed and alert; the rest of the host's list limit lists nearest cameras.
        val cameraRows = resolveDrivingSafeListLimit(carContext) - 2
        val builder = ItemList.Builder()

        val source = when {
            radarManager.isSimulationActive.value -> "Test drive running"
            radarManager.isTracking.value -> "GPS live"
            else -> "GPS off"
        }
        builder.addItem(
            Row.Builder()
                .setTitle("Speed")
                .addText("${radarManager.currentSpeedKmh.value} km/h • $source")
                .build()
        )

        val alert = radarManager.activeAlert.value
        val alertText = if (alert == null) {
            "No camera ahead"
        } else {
            val label = when (alert.severity) {
                AlertSeverity.OVERSPEED -> "🚨 OVERSPEED"
                AlertSeverity.IMMINENT -> "⚠️ Camera close"
                else -> "⚠️ Camera ahead"
            }
            "$label: ${alert.camera.speedLimit} km/h in ${alert.distanceFormatted} • ${alert.camera.road}"
        }
        builder.addItem(
            Row.Builder()
                .setTitle("Active Alert")
                .addText(alertText)
                .build()
        )

        val nearest = radarManager.nearestCameras.value
        for (i in 0 until cameraRows) {
            val entry = nearest.getOrNull(i)
            val text = if (entry == null) {
                "—"
            } else {
                val (cam, dist) = entry
                val distStr = if (dist >= 1000f) "%.1f km".format(dist / 1000f) else "${dist.toInt()} m"
                "${cam.speedLimit} km/h in $distStr • ${cam.road}"
            }
            builder.addItem(
                Row.Builder()
                    .setTitle("Nearest Camera ${i + 1}")
                    .addText(text)
                    .build()
            )
        }

        return ListTemplate.Builder()
            .setSingleList(builder.build())
            .setTitle("Egypt Speed Cameras")
            .setHeaderAction(Action.BACK)
            .build()
    }
}
