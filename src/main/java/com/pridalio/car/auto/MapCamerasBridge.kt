/*
 * Exposes the radar repository's camera list to page JavaScript as a JSON string.
 */
package com.pridalio.car.auto

import android.webkit.JavascriptInterface

internal class MapCamerasBridge(private val presentation: CarVideoPresentation) {
    @JavascriptInterface
    fun getCamerasJson(): String {
        return presentation.radarManager.repository.camerasJson
    }
}
