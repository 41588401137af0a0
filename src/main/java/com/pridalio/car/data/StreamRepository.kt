/*
 * Persists the app's video streams, picked local videos, web bookmarks and projection settings in
 * one private SharedPreferences file, storing each list as a JSON array string under its own key.
 * Every list is read fresh from preferences on each call, changed in memory and written back
 * whole, so each add method starts by calling its matching getter and returns the list it just
 * built. When a stored list is missing, empty or unparseable, the stream and bookmark getters
 * return built-in default lists, and the first add then persists those defaults together with the
 * new entry. Local video listing merges the picks kept in preferences with a MediaStore query,
 * while settings are flat preference keys rather than JSON.
 */
package com.pridalio.car.data

import android.content.ContentUris
import android.content.Context
import android.provider.MediaStore
import androidx.media3.datasource.RawResourceDataSource
import com.pridalio.car.R
import com.pridalio.car.model.AspectRatioMode
import com.pridalio.car.model.CarProjectionSettings
import com.pridalio.car.model.VideoItem
import com.pridalio.car.model.VideoSourceType
import com.pridalio.car.model.WebBookmark
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state besides the preferences handle, so every result comes straight from stored data
 * or from MediaStore at call time.
 */
class StreamRepository(private val context: Context) {

    /**
     * Every write uses apply(): the in-memory values update at once, so a getter called right
     * after a save sees the change, while the disk write happens asynchronously.
     */
    private val prefs = context.getSharedPreferences("pridalio_car_prefs", Context.MODE_PRIVATE)

    companion object {
        // Renaming one of these keys leaves the data under the old key unread, and the getters
        // then fall back to their defaults or to an empty list.
        private const val KEY_CUSTOM_STREAMS = "custom_streams_v3"
        private const val KEY_PICKED_LOCAL_VIDEOS = "picked_local_videos_v1"
        private const val KEY_WEB_BOOKMARKS = "web_bookmarks_v1"
    }

    fun getCustomStreams(): List<VideoItem> {
        // An absent key returns the default list without saving it, so nothing is persisted until
        // an add, an import or saveCustomStreams runs.
        val jsonStr = prefs.getString(KEY_CUSTOM_STREAMS, null) ?: return getDefaultStreams()
        val list = mutableListOf<VideoItem>()
        try {
            val arr = JSONArray(jsonStr)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                // An entry without an id gets a fresh random UUID on every read, so its id changes
                // between calls until a save writes one back.
                val id = obj.optString("id", UUID.randomUUID().toString())
                var uri = obj.optString("uri", "")

                // Streams hosted on these blocked dummy video hosts are dropped
                val isBlockedDummy = uri.contains("gtv-videos-bucket") || uri.contains("w3schools.com") || uri.contains("archive.org") || uri.contains("rbmn-live.akamaized.net")
                // Skipped entries are only left out of the returned list; the stored JSON keeps
                // them until a save rewrites the key with a list read through here.
                if (isBlockedDummy) {
                    continue
                }

                // Point the built-in demo ID or any rawresource:// URI at the bundled raw video
                if (id == "builtin_car_demo_mp4" || uri.startsWith("rawresource://")) {
                    uri = RawResourceDataSource.buildRawResourceUri(R.raw.car_demo_video).toString()
                }

                // valueOf throws for a sourceType name that is not in the enum, and the outer
                // catch then discards every parsed entry and returns the defaults; isLive defaults
                // to true when absent.
                val item = VideoItem(
                    id = id,
                    title = obj.optString("title", "Stream"),
                    subtitle = obj.optString("subtitle", ""),
                    uri = uri,
                    sourceType = VideoSourceType.valueOf(obj.optString("sourceType", VideoSourceType.DIRECT_STREAM.name)),
                    category = obj.optString("category", "Streams"),
                    durationMs = obj.optLong("durationMs", 0L),
                    isLive = obj.optBoolean("isLive", true),
                    isFavorite = obj.optBoolean("isFavorite", false),
                    lastPositionMs = obj.optLong("lastPositionMs", 0L),
                    resolution = obj.optString("resolution", "HD")
                )
                list.add(item)
            }
            if (list.isEmpty()) return getDefaultStreams()
        } catch (e: Exception) {
            return getDefaultStreams()
        }
        return list
    }

    /**
     * Replaces the whole stored list; every field that getCustomStreams reads is written here, so
     * a read followed by a save keeps them, apart from entries the reader drops or rewrites.
     */
    fun saveCustomStreams(streams: List<VideoItem>) {
        val arr = JSONArray()
        streams.forEach { item ->
            val obj = JSONObject().apply {
                put("id", item.id)
                put("title", item.title)
                put("subtitle", item.subtitle)
                put("uri", item.uri)
                put("sourceType", item.sourceType.name)
                put("category", item.category)
                put("durationMs", item.durationMs)
                put("isLive", item.isLive)
                put("isFavorite", item.isFavorite)
                put("lastPositionMs", item.lastPositionMs)
                put("resolution", item.resolution)
            }
            arr.put(obj)
        }
        prefs.edit().putString(KEY_CUSTOM_STREAMS, arr.toString()).apply()
    }

    /**
     * Builds on getCustomStreams, so when nothing was stored yet, the default streams are saved
     * along with the new item.
     */
    fun addCustomStream(title: String, url: String, category: String, isLive: Boolean): List<VideoItem> {
        val list = getCustomStreams().toMutableList()
        val cleanUrl = url.trim()
        val sourceSubtitle = when {
            cleanUrl.contains(".m3u8", true) -> "HLS Live Stream (.m3u8)"
            cleanUrl.startsWith("rtsp://", true) -> "RTSP Stream"
            else -> "Direct Video Stream"
        }
        // Every custom entry is DIRECT_STREAM whatever its scheme, and resolution is only HLS or
        // MP4, so an RTSP URL gets MP4.
        val newItem = VideoItem(
            id = UUID.randomUUID().toString(),
            title = title.trim().ifEmpty { "Custom Stream" },
            subtitle = sourceSubtitle,
            uri = cleanUrl,
            sourceType = VideoSourceType.DIRECT_STREAM,
            category = category.trim().ifEmpty { "Custom" },
            isLive = isLive,
            resolution = if (cleanUrl.contains(".m3u8", true)) "HLS" else "MP4"
        )
        // New streams go to the front, so the latest addition is listed first.
        list.add(0, newItem)
        saveCustomStreams(list)
        return list
    }

    // --- Picked local videos tracking ---
    fun getPickedLocalVideos(): List<VideoItem> {
        // Unlike the stream and bookmark getters there is no default list here: absent or
        // unparseable data gives an empty list.
        val jsonStr = prefs.getString(KEY_PICKED_LOCAL_VIDEOS, null) ?: return emptyList()
        val list = mutableListOf<VideoItem>()
        try {
            val arr = JSONArray(jsonStr)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                // sourceType and isLive are fixed rather than read, since addPickedLocalVideo
                // never writes them; lastPositionMs is neither written nor read for picks.
                list.add(
                    VideoItem(
                        id = obj.optString("id", UUID.randomUUID().toString()),
                        title = obj.optString("title", "Local Video"),
                        subtitle = obj.optString("subtitle", "Picked Video File"),
                        uri = obj.optString("uri", ""),
                        sourceType = VideoSourceType.LOCAL_FILE,
                        category = obj.optString("category", "Picked Files"),
                        durationMs = obj.optLong("durationMs", 0L),
                        isLive = false,
                        isFavorite = obj.optBoolean("isFavorite", false),
                        resolution = obj.optString("resolution", "LOCAL")
                    )
                )
            }
        } catch (e: Exception) {
            // One entry that is not a JSON object makes getJSONObject throw, which discards all
            // picks, not just that entry.
            return emptyList()
        }
        return list
    }

    fun addPickedLocalVideo(item: VideoItem): List<VideoItem> {
        // Dropping any entry with the same URI before prepending turns a re-pick into a move to
        // the front, so each URI appears once.
        val list = getPickedLocalVideos().filter { it.uri != item.uri }.toMutableList()
        list.add(0, item)
        val arr = JSONArray()
        list.forEach { entry ->
            val obj = JSONObject().apply {
                put("id", entry.id)
                put("title", entry.title)
                put("subtitle", entry.subtitle)
                put("uri", entry.uri)
                put("category", entry.category)
                put("durationMs", entry.durationMs)
                put("isFavorite", entry.isFavorite)
                put("resolution", entry.resolution)
            }
            arr.put(obj)
        }
        prefs.edit().putString(KEY_PICKED_LOCAL_VIDEOS, arr.toString()).apply()
        // Returns the full local list from scanLocalVideos, which is the picks followed by
        // MediaStore results, not just the saved picks.
        return scanLocalVideos()
    }

    /**
     * Standard IPTV playlist import and parser for .m3u / .m3u8 lists
     */
    fun importM3uPlaylist(m3uContent: String): List<VideoItem> {
        // A playlist with no playable URL lines leaves storage untouched and returns the current
        // streams.
        val parsedList = parseM3uPlaylist(m3uContent)
        if (parsedList.isEmpty()) return getCustomStreams()
        
        val existing = getCustomStreams().toMutableList()
        // Only URIs already stored are compared; a URL repeated within the same playlist is kept
        // each time.
        val existingUris = existing.map { it.uri }.toSet()
        
        val newItems = parsedList.filter { it.uri !in existingUris }
        // Imported channels go ahead of the existing streams, in playlist order, and the merged
        // list replaces the stored one.
        val merged = newItems + existing
        saveCustomStreams(merged)
        return merged
    }

    fun parseM3uPlaylist(m3uContent: String): List<VideoItem> {
        val list = mutableListOf<VideoItem>()
        // Lines are trimmed and blank ones removed, so an #EXTINF line applies to the next
        // non-empty line after it.
        val lines = m3uContent.lines().map { it.trim() }.filter { it.isNotEmpty() }
        // The pending values carry one #EXTINF line's metadata forward to the URL line that
        // follows; they reset after each URL, so a URL with no #EXTINF before it gets these
        // generic values.
        var pendingTitle = "IPTV Channel"
        var pendingCategory = "IPTV Playlist"

        for (line in lines) {
            if (line.startsWith("#EXTM3U", true)) continue
            if (line.startsWith("#EXTINF:", true)) {
                // Look for group-title="Category"
                val categoryRegex = Regex("group-title=\"([^\"]+)\"")
                val match = categoryRegex.find(line)
                // An #EXTINF without a non-blank group-title sets the category to IPTV, which
                // differs from the IPTV Playlist value a URL gets when no #EXTINF precedes it.
                pendingCategory = match?.groupValues?.getOrNull(1)?.takeIf { it.isNotBlank() } ?: "IPTV"
                
                // The title is everything after the last comma, so #EXTINF:-1
                // group-title="News",Morning Show yields Morning Show with category News; with no
                // comma, or a comma at the very end, the title is Channel N, where N is one more
                // than the items parsed so far, e.g. Channel 3 after two.
                val commaIndex = line.lastIndexOf(',')
                pendingTitle = if (commaIndex != -1 && commaIndex + 1 < line.length) {
                    line.substring(commaIndex + 1).trim()
                } else {
                    "Channel ${list.size + 1}"
                }
            } else if (!line.startsWith("#") && (line.startsWith("http://") || line.startsWith("https://") || line.startsWith("rtsp://"))) {
                val item = VideoItem(
                    id = UUID.randomUUID().toString(),
                    title = pendingTitle,
                    subtitle = "$pendingCategory • ${if (line.contains(".m3u8", true)) "HLS" else "Stream"}",
                    uri = line,
                    sourceType = VideoSourceType.DIRECT_STREAM,
                    category = pendingCategory,
                    isLive = true,
                    resolution = "LIVE"
                )
                list.add(item)
                pendingTitle = "IPTV Channel"
                pendingCategory = "IPTV Playlist"
            }
        }
        return list
    }

    /**
     * Lists the picked videos followed by the videos found through MediaStore
     */
    fun scanLocalVideos(): List<VideoItem> {
        val list = mutableListOf<VideoItem>()
        
        // Copy explicit custom picked files from storage first
        val explicitPicks = getPickedLocalVideos()
        list.addAll(explicitPicks)
        // The set starts with the pick URIs and grows with every MediaStore row that is added, so
        // a row matching a pick or an earlier row is skipped.
        val listedUris = explicitPicks.map { it.uri }.toMutableSet()

        val projection = arrayOf(
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.WIDTH,
            MediaStore.Video.Media.HEIGHT,
            MediaStore.Video.Media.BUCKET_DISPLAY_NAME
        )

        // MediaStore results come newest-added first, and picks always stay ahead of all of them.
        val sortOrder = "${MediaStore.Video.Media.DATE_ADDED} DESC"

        try {
            // A null cursor skips the whole block, leaving only the picks; use closes the cursor
            // even when reading throws.
            context.contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                sortOrder
            )?.use { cursor ->
                val idCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
                val nameCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
                val durCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)
                val sizeCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)
                val widthCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH)
                val heightCol = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT)
                // Uses getColumnIndex rather than the throwing variant: a missing folder column
                // gives -1, and the folder then falls back to Phone Storage.
                val folderCol = cursor.getColumnIndex(MediaStore.Video.Media.BUCKET_DISPLAY_NAME)

                while (cursor.moveToNext()) {
                    val id = cursor.getLong(idCol)
                    val displayName = cursor.getString(nameCol) ?: "Video_$id.mp4"
                    val duration = cursor.getLong(durCol)
                    // Integer division truncates, e.g. 5,767,168 bytes (5.5 MiB) divided by
                    // 1,048,576 gives 5; the subtitle later raises 0 to 1, so files under one MiB
                    // show 1 MB.
                    val sizeMb = cursor.getLong(sizeCol) / (1024 * 1024)
                    val width = cursor.getInt(widthCol)
                    val height = cursor.getInt(heightCol)
                    val folder = if (folderCol >= 0) cursor.getString(folderCol) ?: "Phone Storage" else "Phone Storage"

                    // The resulting URI string is both the playable location and the key used for
                    // duplicate checks.
                    val contentUri = ContentUris.withAppendedId(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id
                    ).toString()

                    // Avoid duplicates of picked items and of already listed videos
                    if (contentUri !in listedUris) {
                        listedUris.add(contentUri)
                        // Either dimension can pick a tier, checked from the highest down: a
                        // 1920x800 video has a height below 1080 but a width of 1920, so it is
                        // labeled 1080p, while a 640x480 video falls through to MP4.
                        val resolutionLabel = when {
                            height >= 2160 || width >= 3840 -> "4K"
                            height >= 1080 || width >= 1920 -> "1080p"
                            height >= 720 || width >= 1280 -> "720p"
                            else -> "MP4"
                        }

                        // substringBeforeLast drops only the final extension, so clip.final.mp4
                        // becomes clip.final, and a name with no dot stays whole.
                        list.add(
                            VideoItem(
                                id = "local_$id",
                                title = displayName.substringBeforeLast('.'),
                                subtitle = "$folder • ${sizeMb.coerceAtLeast(1)} MB",
                                uri = contentUri,
                                sourceType = VideoSourceType.LOCAL_FILE,
                                category = folder,
                                durationMs = duration,
                                isLive = false,
                                resolution = resolutionLabel
                            )
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // Storage not readable (e.g. permission denied): keep what was collected
        }
        // Rows are appended as they are read, so whatever was gathered before an exception is
        // still returned.
        return list
    }

    // --- Universal WebView Bookmarks ---
    fun getWebBookmarks(): List<WebBookmark> {
        // Follows the same fallback rules as getCustomStreams: absent, empty or unparseable data
        // gives the default bookmarks, and this call saves none of them.
        val jsonStr = prefs.getString(KEY_WEB_BOOKMARKS, null) ?: return getDefaultWebBookmarks()
        val list = mutableListOf<WebBookmark>()
        try {
            val arr = JSONArray(jsonStr)
            for (i in 0 until arr.length()) {
                val obj = arr.getJSONObject(i)
                list.add(
                    WebBookmark(
                        id = obj.optString("id", UUID.randomUUID().toString()),
                        title = obj.optString("title", "Site"),
                        url = obj.optString("url", "https://m.youtube.com"),
                        badge = obj.optString("badge", "WEB"),
                        accentColorHex = obj.optLong("accentColorHex", 0xFFE53935),
                        useDesktopAgent = obj.optBoolean("useDesktopAgent", false)
                    )
                )
            }
            if (list.isEmpty()) return getDefaultWebBookmarks()
        } catch (e: Exception) {
            return getDefaultWebBookmarks()
        }
        return list
    }

    fun addWebBookmark(title: String, url: String, useDesktop: Boolean): List<WebBookmark> {
        val finalUrl = if (url.trim().startsWith("http://", ignoreCase = true) || url.trim().startsWith("https://", ignoreCase = true)) {
            url.trim()
        } else {
            "https://" + url.trim()
        }
        val list = getWebBookmarks().toMutableList()
        // With a blank title, the host part becomes the title: the scheme is removed and
        // everything before the first slash is kept, so host/watch gives host. The badge comes
        // from the title alone: its first two characters uppercased, e.g. my tube gives MY, and a
        // blank title gives WB.
        val newBookmark = WebBookmark(
            id = UUID.randomUUID().toString(),
            title = title.trim().ifEmpty { finalUrl.removePrefix("https://").removePrefix("http://").substringBefore("/") },
            url = finalUrl,
            badge = title.trim().take(2).uppercase().ifEmpty { "WB" },
            accentColorHex = 0xFF00ACC1,
            useDesktopAgent = useDesktop
        )
        // Bookmarks are appended at the end, unlike custom streams, which are prepended.
        list.add(newBookmark)

        // The whole list is rewritten under the bookmarks key, including the defaults when nothing
        // was stored before.
        val arr = JSONArray()
        list.forEach { bookmark ->
            val obj = JSONObject().apply {
                put("id", bookmark.id)
                put("title", bookmark.title)
                put("url", bookmark.url)
                put("badge", bookmark.badge)
                put("accentColorHex", bookmark.accentColorHex)
                put("useDesktopAgent", bookmark.useDesktopAgent)
            }
            arr.put(obj)
        }
        prefs.edit().putString(KEY_WEB_BOOKMARKS, arr.toString()).apply()
        return list
    }

    // --- Settings ---
    fun getSettings(): CarProjectionSettings {
        // Each field reads its own flat key, with a hard-coded default used when that key is
        // absent; these keys share the preferences file with the JSON lists. The aspect ratio is
        // stored as an enum name and read back with valueOf, so a stored name that is not in
        // AspectRatioMode throws here.
        return CarProjectionSettings(
            autoPlayOnConnect = prefs.getBoolean("autoPlayOnConnect", true),
            keepScreenAwake = prefs.getBoolean("keepScreenAwake", true),
            bypassParkingRestriction = prefs.getBoolean("bypassParkingRestriction", true),
            desktopUserAgentInWebView = prefs.getBoolean("desktopUserAgentInWebView", false),
            adBlockerInWebView = prefs.getBoolean("adBlockerInWebView", true),
            defaultAspectRatio = AspectRatioMode.valueOf(prefs.getString("defaultAspectRatio", AspectRatioMode.FIT.name) ?: AspectRatioMode.FIT.name),
            showOnScreenCarKeyboard = prefs.getBoolean("showOnScreenCarKeyboard", true),
            seekStepSeconds = prefs.getInt("seekStepSeconds", 10),
            forceAudioOverCarMedia = prefs.getBoolean("forceAudioOverCarMedia", true),
            directCarSurfaceMode = prefs.getBoolean("directCarSurfaceMode", false)
        )
    }

    fun saveSettings(settings: CarProjectionSettings) {
        // All keys go through one editor and a single apply, so they are written together; each
        // key string must match the one in getSettings, or the value reads back as its default.
        prefs.edit()
            .putBoolean("autoPlayOnConnect", settings.autoPlayOnConnect)
            .putBoolean("keepScreenAwake", settings.keepScreenAwake)
            .putBoolean("bypassParkingRestriction", settings.bypassParkingRestriction)
            .putBoolean("desktopUserAgentInWebView", settings.desktopUserAgentInWebView)
            .putBoolean("adBlockerInWebView", settings.adBlockerInWebView)
            .putString("defaultAspectRatio", settings.defaultAspectRatio.name)
            .putBoolean("showOnScreenCarKeyboard", settings.showOnScreenCarKeyboard)
            .putInt("seekStepSeconds", settings.seekStepSeconds)
            .putBoolean("forceAudioOverCarMedia", settings.forceAudioOverCarMedia)
            .putBoolean("directCarSurfaceMode", settings.directCarSurfaceMode)
            .apply()
    }

    /**
     * getCustomStreams checks this id to rebuild the URI, so a saved copy of this item always
     * resolves to the bundled resource.
     */
    fun getBuiltInOfflineDemoVideo(): VideoItem {
        val rawVideoUri = RawResourceDataSource.buildRawResourceUri(R.raw.car_demo_video).toString()
        return VideoItem(
            id = "builtin_car_demo_mp4",
            title = "Built-In Car Video Demo (Instant Offline)",
            subtitle = "Bundled H.264 + AAC MP4 • Works Without Internet",
            uri = rawVideoUri,
            sourceType = VideoSourceType.LOCAL_FILE, // Treat bundled raw asset as local physical file
            category = "Movies & Demos",
            durationMs = 30000L,
            isLive = false,
            isFavorite = true,
            resolution = "INSTANT MP4"
        )
    }

    /**
     * The built-in demo comes first; these items are created anew on each call and are persisted
     * only once an add or an import saves the list.
     */
    fun getDefaultStreams(): List<VideoItem> = listOf(
        getBuiltInOfflineDemoVideo(),
        VideoItem(
            id = "stream_al_jazeera_live",
            title = "Al Jazeera Arabic Live (24/7 Fast News)",
            subtitle = "Live Arabic Broadcast • Google Cloud CDN HLS",
            uri = "https://live-hls-web-aja.getaj.net/AJA/01.m3u8",
            sourceType = VideoSourceType.DIRECT_STREAM,
            category = "Live TV",
            isLive = true,
            isFavorite = true,
            resolution = "LIVE HLS"
        ),
        VideoItem(
            id = "stream_apple_bipbop",
            title = "Apple BipBop (Adaptive Multi-Bitrate HLS)",
            subtitle = "Apple Worldwide CDN • Instant Start HLS",
            uri = "https://devstreaming-cdn.apple.com/videos/streaming/examples/bipbop_4x3/bipbop_4x3_variant.m3u8",
            sourceType = VideoSourceType.DIRECT_STREAM,
            category = "Movies & Demos",
            durationMs = 600000L,
            isLive = false,
            isFavorite = true,
            resolution = "1080p HLS"
        ),
        VideoItem(
            id = "stream_bbb_hls",
            title = "Big Buck Bunny (1080p Adaptive HLS)",
            subtitle = "Blender Open Movie • 1080p HLS (.m3u8)",
            uri = "https://test-streams.mux.dev/x36xhzz/x36xhzz.m3u8",
            sourceType = VideoSourceType.DIRECT_STREAM,
            category = "Movies & Demos",
            durationMs = 634000L,
            isLive = false,
            isFavorite = true,
            resolution = "1080p HLS"
        ),
        VideoItem(
            id = "stream_blue_moon_mp4",
            title = "View From A Blue Moon (720p Direct MP4)",
            subtitle = "Fast Cloudflare CDN • 720p Action Sports MP4",
            uri = "https://cdn.plyr.io/static/demo/View_From_A_Blue_Moon_Trailer-720p.mp4",
            sourceType = VideoSourceType.DIRECT_STREAM,
            category = "Movies & Demos",
            durationMs = 30000L,
            isLive = false,
            isFavorite = true,
            resolution = "720p MP4"
        ),
        VideoItem(
            id = "stream_tears_of_steel_hls",
            title = "Tears of Steel (Sci-Fi Adaptive HLS)",
            subtitle = "Blender Sci-Fi Short • Unified Streaming HLS",
            uri = "https://demo.unified-streaming.com/k8s/features/stable/video/tears-of-steel/tears-of-steel.ism/.m3u8",
            sourceType = VideoSourceType.DIRECT_STREAM,
            category = "Movies & Demos",
            durationMs = 734000L,
            isLive = false,
            isFavorite = true,
            resolution = "1080p HLS"
        ),
        VideoItem(
            id = "stream_apple_fmp4",
            title = "Apple Dolby Atmos BipBop HLS",
            subtitle = "Car Audio Sync & Display Calibration Stream",
            uri = "https://devstreaming-cdn.apple.com/videos/streaming/examples/img_bipbop_adv_example_fmp4/master.m3u8",
            sourceType = VideoSourceType.DIRECT_STREAM,
            category = "Diagnostics",
            isLive = false,
            resolution = "fMP4 HLS"
        ),
        VideoItem(
            id = "stream_akamai_live",
            title = "Akamai 24/7 Live Broadcast HLS",
            subtitle = "Continuous Live Broadcast Stream",
            uri = "https://cph-p2p-msl.akamaized.net/hls/live/2000341/test/master.m3u8",
            sourceType = VideoSourceType.DIRECT_STREAM,
            category = "Live TV",
            isLive = true,
            resolution = "LIVE HLS"
        )
    )

    /**
     * Returned whenever no bookmarks are stored or the stored array is empty; the first
     * addWebBookmark saves these together with the new bookmark.
     */
    fun getDefaultWebBookmarks(): List<WebBookmark> = listOf(
        WebBookmark(
            id = "web_yt_mobile",
            title = "YouTube",
            url = "https://m.youtube.com",
            badge = "YT",
            accentColorHex = 0xFFFF1744,
            useDesktopAgent = false
        ),
        WebBookmark(
            id = "web_yt_tv",
            title = "YouTube TV UI",
            url = "https://www.youtube.com/tv",
            badge = "TV",
            accentColorHex = 0xFFD50000,
            useDesktopAgent = true
        ),
        WebBookmark(
            id = "web_twitch",
            title = "Twitch Live",
            url = "https://m.twitch.tv",
            badge = "TW",
            accentColorHex = 0xFF7C4DFF,
            useDesktopAgent = false
        ),
        WebBookmark(
            id = "web_plex",
            title = "Plex Web TV",
            url = "https://app.plex.tv/desktop",
            badge = "PX",
            accentColorHex = 0xFFFFAB00,
            useDesktopAgent = true
        ),
        WebBookmark(
            id = "web_pluto",
            title = "Pluto TV Live",
            url = "https://pluto.tv/live-tv",
            badge = "PT",
            accentColorHex = 0xFF00B0FF,
            useDesktopAgent = true
        ),
        WebBookmark(
            id = "web_vimeo",
            title = "Vimeo Staff Picks",
            url = "https://vimeo.com/watch",
            badge = "VM",
            accentColorHex = 0xFF00E5FF,
            useDesktopAgent = false
        ),
        WebBookmark(
            id = "web_google",
            title = "Google Video Search",
            url = "https://www.google.com/videohp",
            badge = "GG",
            accentColorHex = 0xFF2979FF,
            useDesktopAgent = false
        )
    )
}
