/*
 * Names the kind of a radar camera. The bundled sample holds fixed speed cameras only, which is
 * also the default of RadarCamera.type.
 */
package com.pridalio.car.radar

/**
 * Radar camera kinds.
 *
 * - FIXED_SPEED_CAMERA: A camera mounted at one spot that checks the speed limit there.
 */
enum class RadarType {
    FIXED_SPEED_CAMERA
}
