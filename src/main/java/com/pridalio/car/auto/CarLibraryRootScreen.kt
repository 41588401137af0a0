/*
 * Builds the car library's root list, which mixes control rows with a capped number of playable
 * videos. Videos come from the repository's demo, local and custom sources, merged and
 * deduplicated. That same merged list is the play queue for every video row. The row count follows
 * the driving-safe limit: a wide layout adds display-mode, web and radar rows, while a narrow one
 * keeps only the video-engine toggle. Control rows save settings or request modes through
 * PridaLioPlayerController, and most then pop back to root.
 */
package com.pridalio.car.auto

import androidx.car.app.CarContext
import androidx.car.app.CarToast
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template

import com.pridalio.car.data.StreamRepository
import com.pridalio.car.player.PridaLioPlayerController
import com.pridalio.car.radar.RadarAlertManager

class CarLibraryRootScreen(
    carContext: CarContext,
    private val repository: StreamRepository
) : Screen(carContext) {

    override fun onGetTemplate(): Template {
        val limits = resolveDrivingSafeListLimit(carContext)
        val demoVideo = repository.getBuiltInOfflineDemoVideo()
        val localVideos = repository.scanLocalVideos()
        val customStreams = repository.getCustomStreams()
        // distinctBy keeps the first item for each uri. The demo video therefore wins over a local
        // or custom entry with the same uri, and a local entry wins over a custom one.
        val combinedList = (listOf(demoVideo) + localVideos + customStreams)
            .distinctBy { it.uri }

        val builder = ItemList.Builder()

        // settings is read once per template build. Both toggle rows save a copy of this snapshot
        // with only directCarSurfaceMode flipped.
        val settings = repository.getSettings()
        val directSurfaceEnabled = settings.directCarSurfaceMode
        val engineTitle = if (directSurfaceEnabled) {
            "Video Engine: Direct HW (Compatibility)"
        } else {
            "Video Engine: Split-Screen (Video + Map)"
        }
        val engineSubtitle = if (directSurfaceEnabled) {
            "Tap to switch back to Split-Screen + Map"
        } else {
            "Tap if video is black — decodes directly to AA surface"
        }

        if (limits >= 5) {
            // Room for the display, engine, web portal and radar rows besides the videos
            val isNavFullscreen = PridaLioPlayerController.state.value.isCarFullscreenNav
            val displayModeTitle = if (isNavFullscreen) "Display: Full Screen (GPS Dismissed)"
            else "Display: Split Screen (With Maps)"
            val displayModeSubtitle = if (isNavFullscreen) "Tap to switch to Split Screen"
            else "Tap to claim 100% Full Screen"

            builder.addItem(
                Row.Builder()
                    .setTitle(displayModeTitle)
                    .addText(displayModeSubtitle)
                    .setOnClickListener {
                        if (isNavFullscreen) {
                            PridaLioPlayerController.requestSplitScreenNavigation()
                        } else {
                            PridaLioPlayerController.requestFullscreenNavigation()
                        }
                        screenManager.popToRoot()
                    }
                    .build()
            )

            builder.addItem(
                Row.Builder()
                    .setTitle(engineTitle)
                    .addText(engineSubtitle)
                    .setOnClickListener {
                        val newDirect = !directSurfaceEnabled
                        repository.saveSettings(settings.copy(directCarSurfaceMode = newDirect))
                        // The setting is saved before the reload is requested. Any exception from
                        // showing the toast below is caught, so popToRoot still runs.
                        PridaLioPlayerController.requestCarRenderModeReload()
                        try {
                            CarToast.makeText(
                                carContext,
                                if (newDirect) "Switched to Direct Hardware Video" else "Switched to Split-Screen Video + Map",
                                CarToast.LENGTH_SHORT
                            ).show()
                        } catch (e: Exception) {}
                        screenManager.popToRoot()
                    }
                    .build()
            )

            // The wide layout fills exactly limits rows: two mode rows, limits - 4 videos, then
            // the web and radar rows. With a limit of 6, that gives 2 videos.
            val videoLimit = (limits - 4).coerceAtLeast(1)
            combinedList.take(videoLimit).forEach { video ->
                builder.addItem(
                    Row.Builder()
                        .setTitle(video.title)
                        .addText("${video.resolution} • ${video.subtitle}")
                        .setOnClickListener {
                            screenManager.popToRoot()
                            PridaLioPlayerController.playVideoItem(carContext.applicationContext, video, combinedList)
                        }
                        .build()
                )
            }

            builder.addItem(
                Row.Builder()
                    .setTitle("YouTube & Web Portal")
                    .addText("Open YouTube on car screen")
                    .setOnClickListener {
                        screenManager.popToRoot()
                        PridaLioPlayerController.openWebUrl("https://m.youtube.com", false)
                    }
                    .build()
            )

            builder.addItem(
                Row.Builder()
                    .setTitle("Egypt Speed Cameras")
                    .addText("658 Radars • Live Proximity Warnings")
                    .setOnClickListener {
                        // The radar screen is pushed on top of this one instead of popping to
                        // root, so going back returns here.
                        val radarManager = RadarAlertManager.getInstance(carContext.applicationContext)
                        screenManager.push(CarRadarScreen(carContext, radarManager))
                    }
                    .build()
            )
        } else {
            // The narrow layout has the engine toggle, without a toast, plus limits - 1 videos.
            // coerceAtLeast(1) keeps at least one video, so a limit of 1 still yields two rows.
            builder.addItem(
                Row.Builder()
                    .setTitle(engineTitle)
                    .addText(engineSubtitle)
                    .setOnClickListener {
                        val newDirect = !directSurfaceEnabled
                        repository.saveSettings(settings.copy(directCarSurfaceMode = newDirect))
                        PridaLioPlayerController.requestCarRenderModeReload()
                        screenManager.popToRoot()
                    }
                    .build()
            )

            val videoLimit = (limits - 1).coerceAtLeast(1)
            combinedList.take(videoLimit).forEach { video ->
                builder.addItem(
                    Row.Builder()
                        .setTitle(video.title)
                        .addText("${video.resolution} • ${video.subtitle}")
                        .setOnClickListener {
                            screenManager.popToRoot()
                            PridaLioPlayerController.playVideoItem(carContext.applicationContext, video, combinedList)
                        }
                        .build()
                )
            }
        }

        return ListTemplate.Builder()
            .setSingleList(builder.build())
            .setTitle("Select Video (Or Tap ⏭ Next)")
            .setHeaderAction(Action.BACK)
            .build()
    }
}
