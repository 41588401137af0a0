/*
 * Builds the main car screen as one column: a video stage, a details and view-mode card, an
 * optional on-screen keyboard while web mode is active, and a tab area that fills the remaining
 * height. All state comes from the caller as hoisted holders. This code reads their values during
 * composition and writes them back from callbacks, which triggers recomposition. Playback and web
 * actions go through PridaLioPlayerController, and list or settings edits are saved through
 * StreamRepository right after the state is updated.
 */
package com.pridalio.car.ui

import android.content.Context

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import com.pridalio.car.data.StreamRepository
import com.pridalio.car.model.CarProjectionSettings
import com.pridalio.car.model.ScreenViewMode
import com.pridalio.car.model.VideoItem
import com.pridalio.car.model.WebBookmark
import com.pridalio.car.player.PridaLioPlayerController
import com.pridalio.car.player.PlayerUiState
import com.pridalio.car.radar.RadarAlertManager

/**
 * Reading each holder's value here subscribes this composable to it, so any write from a callback
 * below recomposes the screen. Both the thumbnail action and the fullscreen action call
 * setViewMode with FULL_VIDEO.
 */
@Composable
internal fun PridaLioMainScreenContent(
    innerPadding: PaddingValues,
    viewMode: ScreenViewMode,
    setViewMode: (ScreenViewMode) -> Unit,
    radarManager: RadarAlertManager,
    playerState: State<PlayerUiState>,
    settings: MutableState<CarProjectionSettings>,
    showCarKeyboard: MutableState<Boolean>,
    webInputQuery: MutableState<String>,
    onPickLocalVideoFile: () -> Unit,
    selectedTab: MutableIntState,
    streams: MutableState<List<VideoItem>>,
    context: Context,
    repository: StreamRepository,
    showAddStreamDialog: MutableState<Boolean>,
    showImportM3uDialog: MutableState<Boolean>,
    localVideos: MutableState<List<VideoItem>>,
    onRequestVideoPermission: () -> Unit,
    webBookmarks: MutableState<List<WebBookmark>>,
) {
    // The column fills the screen inside innerPadding. The weighted Box below takes whatever
    // height the stage, card and keyboard leave, so the tab content shrinks while the keyboard is
    // visible.
    Column(modifier = Modifier.fillMaxSize().padding(innerPadding)) {

            // Car-mode top video stage with fullscreen button
            CarVideoStage(
                state = playerState.value,
                settings = settings.value,
                compactView = false,
                onSetFullscreen = { setViewMode(ScreenViewMode.FULL_VIDEO) },
                onToggleKeyboard = { showCarKeyboard.value = !showCarKeyboard.value },
            )

            // Video details and view mode controls
            VideoDetailsAndControlsCard(
                state = playerState.value,
                viewMode = viewMode,
                onSetViewMode = { setViewMode(it) },
                onThumbnailClick = { setViewMode(ScreenViewMode.FULL_VIDEO) },
                radarManager = radarManager,
            )

            // On-screen car keyboard, shown only in web mode
            if (showCarKeyboard.value && playerState.value.isWebMode) {
                // The keyboard shows only when the keyboard flag is set and the player is in web
                // mode. If web mode ends while the flag is still true, the keyboard disappears and
                // comes back when web mode returns. On Enter, the current query is opened with the
                // desktop user-agent setting and the keyboard closes. The query text is kept.
                OnScreenCarKeyboard(
                    query = webInputQuery.value,
                    onQueryChanged = { 
                        webInputQuery.value = it
                    },
                    onEnterPressed = {
                        PridaLioPlayerController.openWebUrl(
                            webInputQuery.value,
                            settings.value.desktopUserAgentInWebView,
                        )
                        showCarKeyboard.value = false
                    },
                    onDismiss = { showCarKeyboard.value = false }
                )
            }

            // Main tab content area
            Box(modifier = Modifier.weight(1f)) {
                // The tab index selects the content, with 0 to 4 each mapped to a tab. This when
                // has no else branch, so any other index leaves the box empty.
                when (selectedTab.intValue) {
                    // The whole stream list is passed as the playback list along with the chosen
                    // item. Star and delete build a new list, assign it to the state, and then
                    // save the full list, matching streams by id. For example, deleting B from [A,
                    // B, C] stores and saves [A, C]. Every entry that shares the target's id is
                    // toggled or removed.
                    0 -> StreamsAndIptvTab(
                        streams = streams.value,
                        activeStreamId = playerState.value.activeItem?.id,
                        onPlayStream = { PridaLioPlayerController.playVideoItem(context, it, streams.value) },
                        onToggleStar = { targetStream ->
                            val updatedList = streams.value.map { stream ->
                                if (stream.id == targetStream.id) stream.copy(isFavorite = !stream.isFavorite) else stream
                            }
                            streams.value = updatedList
                            repository.saveCustomStreams(updatedList)
                        },
                        onDeleteStream = { targetStream ->
                            val remaining = streams.value.filter { it.id != targetStream.id }
                            streams.value = remaining
                            repository.saveCustomStreams(remaining)
                        },
                        onAddStream = { showAddStreamDialog.value = true },
                        onImportM3u = { showImportM3uDialog.value = true },
                    )
                    // Refresh first calls the permission callback and then replaces the list in
                    // the same step. The built-in demo video always comes first, followed by the
                    // scan results, and the previous list is discarded rather than merged.
                    1 -> LocalVideosTab(
                        videos = localVideos.value,
                        activeVideoId = playerState.value.activeItem?.id,
                        onPlayLocalVideo = { PridaLioPlayerController.playVideoItem(context, it, localVideos.value) },
                        onPickFile = onPickLocalVideoFile,
                        onRefresh = { 
                            onRequestVideoPermission()
                            localVideos.value = listOf(repository.getBuiltInOfflineDemoVideo()) + repository.scanLocalVideos() 
                        }
                    )
                    // Opening a bookmark copies its url into the shared query, so the input field
                    // and the car keyboard show it. Adding a bookmark replaces the state with the
                    // list that the repository returns.
                    2 -> WebAndYouTubeTab(
                        webBookmarks = webBookmarks.value,
                        activeWebUrl = playerState.value.activeWebUrl,
                        webInputQuery = webInputQuery.value,
                        onInputQueryChanged = { webInputQuery.value = it },
                        onOpenWebUrl = { webUrl ->
                            PridaLioPlayerController.openWebUrl(
                                webUrl,
                                settings.value.desktopUserAgentInWebView,
                            )
                        },
                        onOpenWebBookmark = {
                            webInputQuery.value = it.url
                            PridaLioPlayerController.openWebBookmark(it)
                        },
                        onAddBookmark = { title, url ->
                            webBookmarks.value = repository.addWebBookmark(
                                title,
                                url,
                                settings.value.desktopUserAgentInWebView,
                            )
                        },
                        onToggleCarKeyboard = { showCarKeyboard.value = !showCarKeyboard.value }
                    )
                    // This tab takes no state or callbacks from this screen.
                    3 -> EgyptRadarsTab()
                    // A settings change is assigned to the state first and then saved, so the UI
                    // updates even before persistence runs.
                    4 -> AndroidAutoConfigTab(
                        settings = settings.value,
                        playerState = playerState.value,
                        onUpdateSettings = {
                            settings.value = it
                            repository.saveSettings(it)
                        },
                        onSetFullscreen = { setViewMode(ScreenViewMode.FULL_VIDEO) }
                    )
                }
            }
        }
}
