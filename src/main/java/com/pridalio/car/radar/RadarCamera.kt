package com.pridalio.car.radar

/**
 * بيانات ثابتة لنقطة رادار.
 */
data class RadarCamera(
    val id: String,
    val latitude: Double,
    val longitude: Double,
    val speedLimit: Int,
    val type: RadarType = RadarType.FIXED_SPEED_CAMERA,
    val road: String = "",
    val region: String = "",
    val direction: Float? = null // زاوية توجيه الكاميرا المباشر (إن وجدت)
)
