/*
 * Egypt Radars tab: the live speed, the active camera alert, test drives toward a Ring Road or a
 * Mehwar camera with a stop button, and a camera list. With an empty road search the list holds
 * the cameras near the last fix with their distance; with search text it holds every bundled
 * camera whose road or region contains the text. Everything shown comes from the shared
 * RadarAlertManager's flows and the bundled camera list.
 */
package com.pridalio.car.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pridalio.car.radar.RadarAlertManager
import com.pridalio.car.radar.RadarRepository

@Composable
internal fun EgyptRadarsTab() {
    val context = LocalContext.current
    val radarManager = remember { RadarAlertManager.getInstance(context) }
    val allCameras = remember { RadarRepository(context).getAllCameras() }
    val speedKmh by radarManager.currentSpeedKmh.collectAsState()
    val alert by radarManager.activeAlert.collectAsState()
    val nearest by radarManager.nearestCameras.collectAsState()
    val simulating by radarManager.isSimulationActive.collectAsState()
    var roadQuery by remember { mutableStateOf("") }

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 8.dp)) {
        Text(
            "$speedKmh km/h" + if (simulating) " • Test drive" else "",
            color = TextPrimary,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
        )
        val current = alert
        Text(
            if (current == null) {
                "No camera ahead"
            } else {
                "${if (current.isOverspeed) "OVERSPEED" else current.severity.name}: ${current.camera.speedLimit} km/h camera in " +
                    "${current.distanceFormatted} • ${current.camera.road}"
            },
            color = if (current?.isOverspeed == true) DangerRed else BrandCyan,
            fontSize = 13.sp,
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFF141C2B))
                .padding(8.dp),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Button(onClick = { radarManager.startSimulation("Ring Road") }, content = TestRingRoadLabel)
            Button(onClick = { radarManager.startSimulation("Mehwar") }, content = TestMehwarLabel)
            OutlinedButton(onClick = { radarManager.stopSimulation() }, content = StopSimulationLabel)
        }
        OutlinedTextField(
            value = roadQuery,
            onValueChange = { roadQuery = it },
            placeholder = SearchRoadPlaceholder,
            leadingIcon = SearchIcon,
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        val rows = if (roadQuery.isBlank()) {
            nearest.map { (camera, distance) -> camera to "${distance.toInt()} m" }
        } else {
            allCameras
                .filter { it.road.contains(roadQuery.trim(), ignoreCase = true) || it.region.contains(roadQuery.trim(), ignoreCase = true) }
                .map { it to it.region }
        }
        LazyColumn(contentPadding = PaddingValues(vertical = 4.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            items(rows) { (camera, detail) ->
                Text(
                    "${camera.speedLimit} km/h • ${camera.road} • $detail",
                    color = TextPrimary,
                    fontSize = 13.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(8.dp))
                        .background(Color(0xFF141C2B))
                        .padding(8.dp),
                )
            }
        }
    }
}
