/*
 * A MediaBrowserService that exposes repository content to media clients as a fixed four-node
 * browse tree and mirrors the shared player controller's state into a MediaSession. onCreate
 * builds the repository, initializes the global controller with the custom streams, activates the
 * session and registers a listener that the controller calls to push state back as PlaybackState
 * and metadata. onLoadChildren rebuilds a node's list from the repository on every request. The
 * session callback forwards transport, search and custom actions to the controller. onDestroy
 * detaches the listener before it releases the session.
 */
package com.pridalio.car.auto

import android.media.MediaDescription
import android.media.MediaMetadata
import android.media.browse.MediaBrowser
import android.media.session.MediaSession
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Bundle
import android.service.media.MediaBrowserService
import com.pridalio.car.R
import com.pridalio.car.data.StreamRepository
import com.pridalio.car.model.VideoItem
import com.pridalio.car.model.VideoSourceType
import com.pridalio.car.player.PlayerUiState
import com.pridalio.car.player.PridaLioPlayerController

/**
 * MediaBrowserService acting as the core backbone of Android Auto:
 * Provides streaming video lists and integrates directly with voice commands or
 * steering commands (via Android Auto Media Center) to play/pause/seek.
 */
class PridaLioMediaBrowserService : MediaBrowserService() {

    /**
     * Assigned in onCreate; updatePlaybackStateAndMetadata writes to it, so nothing may call that
     * method before this is set.
     */
    private lateinit var mediaSession: MediaSession
    private lateinit var repository: StreamRepository

    /**
     * Media IDs of the browse nodes and custom action names; onLoadChildren and onCustomAction
     * match on these exact strings, so renaming one means updating both sides.
     */
    companion object {
        private const val ROOT_ID = "pridalio_root"
        private const val NODE_STREAMS = "node_streams"
        private const val NODE_LOCAL = "node_local"
        private const val NODE_WEB = "node_web"
        private const val NODE_FAVORITES = "node_favorites"
        private const val ACTION_CYCLE_ASPECT = "com.pridalio.car.ACTION_CYCLE_ASPECT"
        private const val ACTION_CYCLE_SPEED = "com.pridalio.car.ACTION_CYCLE_SPEED"
    }

    override fun onCreate() {
        super.onCreate()
        val appContext = applicationContext
        repository = StreamRepository(appContext)

        // Initialize global player controller
        val streams = repository.getCustomStreams()
        val defaultAspectMode = repository.getSettings().defaultAspectRatio
        // The starting playlist here holds only the custom streams; local videos join a playlist
        // only when playVideoItem is called from the callback with the combined list.
        PridaLioPlayerController.initialize(appContext, streams, defaultAspectMode)

        mediaSession = MediaSession(this, "PridaLioCarMediaSession").apply {
            setCallback(MediaSessionCallback())
            setFlags(
                MediaSession.FLAG_HANDLES_MEDIA_BUTTONS or
                MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS
            )
            isActive = true
        }
        // Publishing the token is what lets browser clients connect to this session.
        sessionToken = mediaSession.sessionToken

        // Register media session update listener in controller so media sessions remain in sync
        PridaLioPlayerController.setOnMediaSessionUpdate { state ->
            updatePlaybackStateAndMetadata(state)
        }

        // Pushes the current state once, so the session carries a state and metadata before the
        // controller reports its first change.
        updatePlaybackStateAndMetadata(PridaLioPlayerController.state.value)
    }

    /**
     * The same root ID and style extras are returned for every client package, UID and hint
     * bundle.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot? {
        val extras = Bundle().apply {
            // Content style hints: browsable nodes as list items (1), playable items as grid items (2)
            putBoolean("android.media.browse.CONTENT_STYLE_SUPPORTED", true)
            putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", 1)
            putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 2)
        }
        return BrowserRoot(ROOT_ID, extras)
    }

    override fun onLoadChildren(parentId: String, result: Result<MutableList<MediaBrowser.MediaItem>>) {
        val items = mutableListOf<MediaBrowser.MediaItem>()

        // Any parentId not listed here, including an unknown one, falls through and gets an empty
        // list.
        when (parentId) {
            ROOT_ID -> {
                // Main module hierarchy
                items.add(createBrowsableItem(
                    id = NODE_STREAMS,
                    title = "Live IPTV & Direct Streams",
                    subtitle = "HLS (.m3u8), MP4 & Live TV channels"
                ))
                items.add(createBrowsableItem(
                    id = NODE_LOCAL,
                    title = "Phone Local Videos",
                    subtitle = "Videos stored on your device"
                ))
                items.add(createBrowsableItem(
                    id = NODE_WEB,
                    title = "YouTube & Web Video",
                    subtitle = "Launch YouTube, Twitch, Plex & Web portals"
                ))
                items.add(createBrowsableItem(
                    id = NODE_FAVORITES,
                    title = "Favorites",
                    subtitle = "Quick-access starred streams & videos"
                ))
            }
            NODE_STREAMS -> {
                // Streams list
                val streams = repository.getCustomStreams()
                for (stream in streams) {
                    items.add(createPlayableVideoItem(stream))
                }
            }
            NODE_LOCAL -> {
                // Local files
                val scanned = repository.scanLocalVideos()
                // Fallback example: no scanned videos and five custom streams shows the first two;
                // with only one stream, take(2) returns just that one.
                if (scanned.isEmpty()) {
                    // fall back to the first two custom streams if no local videos are found
                    val streams = repository.getCustomStreams().take(2)
                    for (stream in streams) {
                        items.add(createPlayableVideoItem(stream))
                    }
                } else {
                    for (local in scanned) {
                        items.add(createPlayableVideoItem(local))
                    }
                }
            }
            NODE_WEB -> {
                val bookmarks = repository.getWebBookmarks()
                for (bookmark in bookmarks) {
                    // The ID prefix "web_" lets onPlayFromMediaId route a selection back to its
                    // bookmark; for example, bookmark ID "7" becomes media ID "web_7".
                    val webItem = VideoItem(
                        id = "web_${bookmark.id}",
                        title = bookmark.title,
                        uri = bookmark.url,
                        subtitle = bookmark.url,
                        sourceType = VideoSourceType.WEB_VIDEO,
                        category = "Web"
                    )
                    items.add(createPlayableVideoItem(webItem))
                }
            }
            NODE_FAVORITES -> {
                // Show favorites among custom streams and local videos
                val streams = repository.getCustomStreams()
                val scanned = repository.scanLocalVideos()
                val combined = streams + scanned
                // Favorites are recomputed from freshly loaded streams and a fresh scan, so they
                // reflect the repository's current isFavorite flags.
                val favorites = combined.filter { it.isFavorite }
                for (fav in favorites) {
                    items.add(createPlayableVideoItem(fav))
                }
            }
        }

        // The result is sent before returning, so detach() is not needed.
        result.sendResult(items)
    }

    private fun createBrowsableItem(id: String, title: String, subtitle: String): MediaBrowser.MediaItem {
        val desc = MediaDescription.Builder()
            .setMediaId(id)
            .setTitle(title)
            .setSubtitle(subtitle)
            .build()
        return MediaBrowser.MediaItem(desc, MediaBrowser.MediaItem.FLAG_BROWSABLE)
    }

    private fun createPlayableVideoItem(video: VideoItem): MediaBrowser.MediaItem {
        val desc = MediaDescription.Builder()
            .setMediaId(video.id)
            .setTitle(video.title)
            .setSubtitle(video.subtitle)
            .setMediaUri(Uri.parse(video.uri))
            .build()
        return MediaBrowser.MediaItem(desc, MediaBrowser.MediaItem.FLAG_PLAYABLE)
    }

    private fun updatePlaybackStateAndMetadata(uiState: PlayerUiState) {
        // Build PlaybackState
        val stateValue = when {
            uiState.isBuffering -> PlaybackState.STATE_BUFFERING
            uiState.isPlaying -> PlaybackState.STATE_PLAYING
            uiState.errorMessage != null -> PlaybackState.STATE_ERROR
            else -> PlaybackState.STATE_PAUSED
        }

        // The advertised action set stays the same in every state, so clients always offer play,
        // pause, skip, seek, media-ID and search controls.
        val playbackState = PlaybackState.Builder()
            .setActions(
                PlaybackState.ACTION_PLAY or
                PlaybackState.ACTION_PAUSE or
                PlaybackState.ACTION_PLAY_PAUSE or
                PlaybackState.ACTION_SKIP_TO_NEXT or
                PlaybackState.ACTION_SKIP_TO_PREVIOUS or
                PlaybackState.ACTION_SEEK_TO or
                PlaybackState.ACTION_PLAY_FROM_MEDIA_ID or
                PlaybackState.ACTION_PLAY_FROM_SEARCH
            )
            .setState(stateValue, uiState.currentPositionMs, uiState.playbackSpeed)
            .addCustomAction(
                ACTION_CYCLE_ASPECT,
                "Aspect Ratio (${uiState.aspectRatioMode.label})",
                R.drawable.ic_car_video
            )
            .addCustomAction(
                ACTION_CYCLE_SPEED,
                "Speed (${uiState.playbackSpeed}x)",
                R.drawable.ic_car_video
            )
            .apply {
                uiState.errorMessage?.let { setErrorMessage(it) }
            }
            .build()
        // The custom action labels embed the current aspect mode and speed, which is why the state
        // is rebuilt after every cycle action.
        mediaSession.setPlaybackState(playbackState)

        // Build MediaMetadata
        val metadata = MediaMetadata.Builder()
            .putString(
                MediaMetadata.METADATA_KEY_TITLE,
                if (uiState.isWebMode) "Web Video Stream" else uiState.activeItem?.title ?: "PridaLio Car Ready"
            )
            .putString(
                MediaMetadata.METADATA_KEY_ARTIST,
                if (uiState.isWebMode) uiState.activeWebUrl else uiState.activeItem?.subtitle ?: "Select a video or stream"
            )
            .putString(
                MediaMetadata.METADATA_KEY_ALBUM,
                uiState.activeItem?.category ?: "Android Auto Video"
            )
            .putLong(MediaMetadata.METADATA_KEY_DURATION, uiState.durationMs)
            .build()
        // In web mode the title is fixed and the artist line carries the active web URL; otherwise
        // the active item's title and subtitle are used, with placeholder text when no item is
        // active.
        mediaSession.setMetadata(metadata)
    }

    private inner class MediaSessionCallback : MediaSession.Callback() {
        override fun onPlay() {
            // Toggles only from paused, so a repeated play never pauses; onPause mirrors this.
            if (!PridaLioPlayerController.state.value.isPlaying) PridaLioPlayerController.togglePlayPause(applicationContext)
        }

        /**
         * Pauses only while playing, so a repeated pause never resumes playback.
         */
        override fun onPause() {
            if (PridaLioPlayerController.state.value.isPlaying) PridaLioPlayerController.togglePlayPause(applicationContext)
        }

        override fun onSkipToNext() {
            PridaLioPlayerController.playNext(applicationContext)
        }

        override fun onSkipToPrevious() {
            PridaLioPlayerController.playPrevious(applicationContext)
        }

        override fun onSeekTo(pos: Long) {
            // The position is passed straight through in the session's milliseconds.
            PridaLioPlayerController.seekTo(pos)
        }

        override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
            // A null ID is ignored.
            if (mediaId == null) return
            // An ID starting with "web_" is tried as a bookmark first. If no bookmark matches, the
            // full ID (for example "web_9") is still searched among the streams and local videos
            // below.
            if (mediaId.startsWith("web_")) {
                val bookmarkId = mediaId.removePrefix("web_")
                val bookmark = repository.getWebBookmarks().find { it.id == bookmarkId }
                if (bookmark != null) {
                    PridaLioPlayerController.openWebBookmark(bookmark)
                    return
                }
            }

            // Find video in playlists
            val streams = repository.getCustomStreams()
            val localVideos = repository.scanLocalVideos()
            val allItems = streams + localVideos
            val target = allItems.find { it.id == mediaId }
            if (target != null) {
                // The combined list is passed along with the target, so the controller gets
                // streams and local videos together as the playlist for that item.
                PridaLioPlayerController.playVideoItem(applicationContext, target, allItems)
            }
        }

        override fun onPlayFromSearch(query: String?, extras: Bundle?) {
            if (query.isNullOrBlank()) {
                // An empty query asks to play anything, so it resumes a paused item and leaves a
                // playing one as it is.
                if (!PridaLioPlayerController.state.value.isPlaying) PridaLioPlayerController.togglePlayPause(applicationContext)
                return
            }
            // Match voice queries against titles and categories of the playlists
            val streams = repository.getCustomStreams()
            val local = repository.scanLocalVideos()
            val allItems = streams + local
            // The first match in list order wins, and custom streams come before local videos. For
            // example, the query "news" picks the first stream whose title or category contains
            // "News" in any case.
            val target = allItems.find {
                it.title.contains(query, ignoreCase = true) || it.category.contains(query, ignoreCase = true)
            }
            if (target != null) {
                PridaLioPlayerController.playVideoItem(applicationContext, target, allItems)
            } else {
                // No matching library item: open the query as a web URL
                PridaLioPlayerController.openWebUrl(query, false)
            }
        }

        override fun onCustomAction(action: String, extras: Bundle?) {
            // Unknown action names are ignored.
            when (action) {
                ACTION_CYCLE_ASPECT -> {
                    PridaLioPlayerController.cycleAspectRatio()
                    // Republished right away so the aspect label shown by the client updates
                    // without waiting for a controller callback.
                    updatePlaybackStateAndMetadata(PridaLioPlayerController.state.value)
                }
                ACTION_CYCLE_SPEED -> {
                    PridaLioPlayerController.cyclePlaybackSpeed()
                    // Republished right away so the speed label reflects the new value.
                    updatePlaybackStateAndMetadata(PridaLioPlayerController.state.value)
                }
            }
        }
    }

    override fun onDestroy() {
        // The listener is cleared first so the controller cannot call back into a session that has
        // been released.
        PridaLioPlayerController.setOnMediaSessionUpdate(null)
        mediaSession.release()
        super.onDestroy()
    }
}
