package com.pridalio.car.auto

import android.content.Intent
import android.content.pm.ApplicationInfo
import androidx.car.app.CarAppService
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.Session
import androidx.car.app.constraints.ConstraintManager
import androidx.car.app.validation.HostValidator
import com.pridalio.car.data.StreamRepository
import com.pridalio.car.model.VideoItem
import com.pridalio.car.player.PridaLioPlayerController

/**
 * AndroidX Car App Library CarAppService
 * ======================================
 * Serves as the entry point for PridaLio Car video capabilities on car hosts
 * (Android Auto / Android Automotive OS).
 */
class PridaLioCarAppService : CarAppService() {

    override fun createHostValidator(): HostValidator {
        // Debuggable builds accept any car host; release builds only accept known car hosts
        return if (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            HostValidator.ALLOW_ALL_HOSTS_VALIDATOR
        } else {
            HostValidator.Builder(applicationContext)
                .addAllowedHosts(androidx.car.app.R.array.hosts_allowlist_sample)
                .build()
        }
    }

    override fun onCreateSession(): Session {
        return object : Session() {
            override fun onCreateScreen(intent: Intent): Screen {
                val appContext = carContext.applicationContext
                val repo = StreamRepository(appContext)
                val builtInOffline = repo.getBuiltInOfflineDemoVideo()
                val scannedLocalVideos = repo.scanLocalVideos()
                val customStreams = repo.getCustomStreams()

                val combinedList = listOf(builtInOffline) + scannedLocalVideos + customStreams
                val uniqueList = mutableListOf<VideoItem>()
                val seenUris = HashSet<String>()
                for (item in combinedList) {
                    if (seenUris.add(item.uri)) {
                        uniqueList.add(item)
                    }
                }

                // Initialize the global player controller with the de-duplicated playlist
                PridaLioPlayerController.initialize(appContext, uniqueList, repo.getSettings().defaultAspectRatio)

                return PridaLioCarVideoScreen(carContext, repo)
            }
        }
    }
}

/**
 * Resolves the maximum safe list item count for the car host's driving mode.
 *
 * Reads the list content limit from the host's [ConstraintManager], clamped to 2..6;
 * falls back to 6 if the limit cannot be read.
 */
internal fun resolveDrivingSafeListLimit(carContext: CarContext): Int {
    return try {
        val constraintManager = carContext.getCarService(ConstraintManager::class.java)
        constraintManager.getContentLimit(ConstraintManager.CONTENT_LIMIT_TYPE_LIST).coerceIn(2, 6)
    } catch (e: Exception) {
        6
    }
}
