/*
 * Builds a list of one category's entries for the car screen, capped by the driving-safe limit and
 * chosen by categoryType. Video categories load items from StreamRepository and turn each into a
 * row through buildVideoRow. Web bookmarks go through the controller's bookmark path instead.
 * Every tap first pops the screen stack back to its root.
 */
package com.pridalio.car.auto

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template

import com.pridalio.car.data.StreamRepository
import com.pridalio.car.model.VideoItem
import com.pridalio.car.player.PridaLioPlayerController

class CarCategoryListScreen(
    carContext: CarContext,
    private val repository: StreamRepository,
    private val categoryType: CategoryType
) : Screen(carContext) {

    override fun onGetTemplate(): Template {
        // Each branch shows only take(limit) rows but passes the whole list as the queue. With a
        // limit of 6 and 10 local videos, 6 rows appear, yet the queue holds all 10.
        val limit = resolveDrivingSafeListLimit(carContext)
        val builder = ItemList.Builder()
        val title = when (categoryType) {
            CategoryType.LOCAL_VIDEOS -> {
                // The built-in demo video always comes first, so this category never shows an
                // empty list.
                val list = listOf(repository.getBuiltInOfflineDemoVideo()) + repository.scanLocalVideos()
                list.take(limit).forEach { video ->
                    builder.addItem(buildVideoRow(video, list))
                }
                "Phone Local Videos"
            }
            CategoryType.STREAMS -> {
                val list = repository.getCustomStreams()
                list.take(limit).forEach { video ->
                    builder.addItem(buildVideoRow(video, list))
                }
                "Live IPTV & Streams"
            }
            CategoryType.WEB_BOOKMARKS -> {
                repository.getWebBookmarks().take(limit).forEach { bookmark ->
                    builder.addItem(
                        Row.Builder()
                            .setTitle(bookmark.title)
                            .addText(bookmark.url)
                            .setOnClickListener {
                                screenManager.popToRoot()
                                PridaLioPlayerController.openWebBookmark(bookmark)
                            }
                            .build()
                    )
                }
                "YouTube & Web Video"
            }
            CategoryType.FAVORITES -> {
                val allVideos = listOf(repository.getBuiltInOfflineDemoVideo()) + repository.scanLocalVideos() + repository.getCustomStreams()
                // When no item is marked favorite, ifEmpty falls back to every video rather than
                // an empty screen. Unlike the root screen, these entries are not deduplicated by
                // uri.
                val list = allVideos.filter { it.isFavorite }.ifEmpty { allVideos }
                list.take(limit).forEach { video ->
                    builder.addItem(buildVideoRow(video, list))
                }
                "Favorites"
            }
        }
        return ListTemplate.Builder()
            .setSingleList(builder.build())
            .setTitle(title)
            .setHeaderAction(Action.BACK)
            .build()
    }

    /**
     * A tap pops to the root, then plays video with queue as its playlist.
     */
    private fun buildVideoRow(video: VideoItem, queue: List<VideoItem>): Row {
        return Row.Builder()
            .setTitle(video.title)
            .addText("${video.resolution} • ${video.subtitle}")
            .setOnClickListener {
                screenManager.popToRoot()
                PridaLioPlayerController.playVideoItem(carContext.applicationContext, video, queue)
            }
            .build()
    }
}
