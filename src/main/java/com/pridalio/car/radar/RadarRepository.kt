/*
 * Loads the speed cameras that ship with the app from the radar_cameras.json asset, a small sample
 * of Egyptian cameras, and answers distance queries against them. The asset text is read once and
 * kept, both as the raw JSON for the map page and as parsed RadarCamera values.
 */
package com.pridalio.car.radar

import android.content.Context
import android.location.Location
import org.json.JSONArray

/**
 * Source of radar cameras, backed by the bundled JSON sample.
 *
 * Each array entry holds id, latitude, longitude, speedLimit, road and region.
 */
class RadarRepository(private val context: Context) {

    /** The asset's JSON array as read from disk, handed unchanged to the map page's script. */
    val camerasJson: String by lazy {
        context.assets.open(CAMERAS_ASSET).bufferedReader().use { it.readText() }
    }

    private val cameras: List<RadarCamera> by lazy {
        val array = JSONArray(camerasJson)
        (0 until array.length()).map { i ->
            val obj = array.getJSONObject(i)
            RadarCamera(
                id = obj.getString("id"),
                latitude = obj.getDouble("latitude"),
                longitude = obj.getDouble("longitude"),
                speedLimit = obj.getInt("speedLimit"),
                road = obj.optString("road"),
                region = obj.optString("region")
            )
        }
    }

    /** Every camera, in the asset's order. */
    fun getAllCameras(): List<RadarCamera> = cameras

    /**
     * Cameras within radiusMeters of the given point, each paired with its distance in meters,
     * nearest first.
     */
    fun findNearbyCameras(lat: Double, lon: Double, radiusMeters: Float): List<Pair<RadarCamera, Float>> {
        val result = FloatArray(1)
        return cameras.mapNotNull { cam ->
            Location.distanceBetween(lat, lon, cam.latitude, cam.longitude, result)
            if (result[0] <= radiusMeters) Pair(cam, result[0]) else null
        }.sortedBy { it.second }
    }

    companion object {
        /** File name of the camera sample under src/main/assets. */
        const val CAMERAS_ASSET = "radar_cameras.json"

        /**
         * Initial bearing from the first point to the second, in degrees clockwise from north
         * (0 to 360), the same scale as Location.bearing.
         */
        fun calculateBearing(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Float {
            val result = FloatArray(2)
            Location.distanceBetween(lat1, lon1, lat2, lon2, result)
            return (result[1] + 360f) % 360f
        }
    }
}
