/*
 * Feeds each radarManager location to this presentation's collector; collectLatest cancels stale
 * handling.
 */
package com.pridalio.car.auto

import kotlinx.coroutines.flow.collectLatest

internal suspend fun CarVideoPresentation.observeCurrentLocation() {
    radarManager.currentLocation.collectLatest(currentLocationCollector(this))
}
