/*
 * Checks StreamRepository: custom streams, M3U import, picked and scanned local videos, web
 * bookmarks, settings and the defaults, each read back through a new repository on the same context.
 */
package com.pridalio.car.data

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore.Video.Media
import androidx.media3.datasource.RawResourceDataSource
import com.pridalio.car.R
import com.pridalio.car.model.AspectRatioMode
import com.pridalio.car.model.CarProjectionSettings
import com.pridalio.car.model.VideoItem
import com.pridalio.car.model.VideoSourceType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Each test changes data through one StreamRepository on the Robolectric application and reads it
 * back through a new repository on the same context, so a pass shows the data was kept in shared
 * preferences, not in the instance. New and imported streams are expected ahead of the default
 * streams, while new web bookmarks follow the default bookmarks. The local video scan reads rows
 * from FakeMediaStore, registered under the "media" authority. The last tests write raw JSON
 * straight into preferences to check what each getter returns for stored text that is malformed,
 * empty or holds outdated entries.
 */
@RunWith(RobolectricTestRunner::class)
class StreamRepositoryTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Same preferences file the repository writes, opened here to check that nothing was stored
     * and to plant raw JSON.
     */
    private val prefs = app.getSharedPreferences("pridalio_car_prefs", Context.MODE_PRIVATE)
    private val repo = StreamRepository(app)
    /**
     * Computed once per test instance, before any test writes, so it holds the defaults that the
     * stored lists are expected to end with.
     */
    private val defaultUris = repo.getDefaultStreams().map { it.uri }

    /** Serves MediaStore video rows; the row with a text id makes reading throw. */
    class FakeMediaStore : ContentProvider() {
        override fun onCreate() = true
        /**
         * Ignores the URI, projection, selection and order and returns the same seven rows for
         * every query.
         */
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(Media._ID, Media.DISPLAY_NAME, Media.DURATION, Media.SIZE, Media.WIDTH, Media.HEIGHT, Media.BUCKET_DISPLAY_NAME)).apply {
                // 5_767_168 bytes is 5.5 MiB and the test expects "5 MB"; 1920 by 800 is expected
                // to read as "1080p", and the title loses only its last extension.
                addRow(arrayOf(9L, "clip.final.mp4", 1000L, 5_767_168L, 1920, 800, "Camera"))
                // Same id as the picked URI ending in /7, so the test expects this row to be left
                // out in favour of the pick.
                addRow(arrayOf(7L, "picked.mp4", 0L, 0L, 0, 0, "Camera"))
                // Repeats id 9, so the test expects it to be dropped.
                addRow(arrayOf(9L, "again.mp4", 0L, 0L, 0, 0, "Camera"))
                // A null name and a null bucket are expected to become "Video_3" and "Phone
                // Storage"; 1000 bytes still reads as "1 MB", as do the 0 bytes of the "drive"
                // row.
                addRow(arrayOf(3L, null, 0L, 1000L, 640, 480, null))
                addRow(arrayOf(5L, "drive", 0L, 0L, 1280, 720, "Road"))
                // A text id in the id column makes reading throw; the rows before it stay listed
                // and the row after it is expected to be missing.
                addRow(arrayOf("bad", "x.mp4", 0L, 0L, 0, 0, "Road"))
                addRow(arrayOf(6L, "late.mp4", 0L, 0L, 0, 0, "Road"))
            }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private fun pick(uri: String, title: String) =
        VideoItem("picked_$title", title, "Picked Video File", uri, VideoSourceType.LOCAL_FILE, "Picked Files", resolution = "LOCAL")

    @Test
    fun addedStreamIsStoredAheadOfTheDefaults() {
        // Padded title and URI and a blank category are expected back trimmed, with "Custom" as
        // the category; the .m3u8 ending picks the HLS subtitle and resolution.
        repo.addCustomStream("  My Cam ", " https://cam.test/live.m3u8 ", " ", true)
        val read = StreamRepository(app).getCustomStreams()
        assertEquals(defaultUris, read.drop(1).map { it.uri })
        with(read[0]) {
            assertEquals(listOf("My Cam", "https://cam.test/live.m3u8", "Custom", "HLS Live Stream (.m3u8)", "HLS"),
                listOf(title, uri, category, subtitle, resolution))
            assertTrue(isLive)
        }
    }

    @Test
    fun importedPlaylistIsParsedAndStored() {
        // The quoted tvg-name holds a comma, yet the title is expected to be the text after the
        // attribute list; the second entry has no group-title and a .ts URL, so it gets "IPTV" and
        // "Stream".
        repo.importM3uPlaylist(
            """
            #EXTM3U x-tvg-url="http://epg.test/e.xml"
            #EXTINF:-1 tvg-id="n1" tvg-name="News, One" tvg-logo="http://logo.test/n.png" group-title="News",Morning Show
            http://tv.test/news.m3u8
            #EXTINF:-1 tvg-id="m1",Movie Max
            https://tv.test/movie.ts
            """.trimIndent()
        )
        val read = StreamRepository(app).getCustomStreams()
        assertEquals(
            listOf("Morning Show|News|News • HLS|http://tv.test/news.m3u8", "Movie Max|IPTV|IPTV • Stream|https://tv.test/movie.ts"),
            read.take(2).map { "${it.title}|${it.category}|${it.subtitle}|${it.uri}" }
        )
        assertTrue(read.take(2).all { it.isLive && it.sourceType == VideoSourceType.DIRECT_STREAM && it.resolution == "LIVE" })
        assertEquals(defaultUris, read.drop(2).map { it.uri })
    }

    @Test
    fun m3uSkipsGarbageCarriesExtinfAcrossBlankLinesAndDropsStoredUris() {
        // Nothing playable: storage stays untouched and the defaults come back.
        assertEquals(repo.getDefaultStreams(), repo.importM3uPlaylist("just text\n#EXTM3U\nftp://x.test/a"))
        assertTrue(!prefs.contains("custom_streams_v3"))

        // Trace: "garbage" is skipped; the EXTINF with an empty group and empty title is held
        // across the blank lines and applied to the trimmed rtsp line, giving "Channel 1" and
        // "IPTV"; EXTVLCOPT and the ftp line are skipped; both dup lines are kept with the
        // fallback names; the URI already among the defaults is not added again.
        val merged = repo.importM3uPlaylist(
            "garbage\n#EXTINF:-1 group-title=\"\",\n\n   \n  rtsp://cam.test/1  \n#EXTVLCOPT:x=y\n" +
                "ftp://no.test/x\nhttps://dup.test/a.mp4\nhttps://dup.test/a.mp4\n${defaultUris[2]}\n"
        )
        assertEquals(
            listOf("Channel 1|IPTV|rtsp://cam.test/1", "IPTV Channel|IPTV Playlist|https://dup.test/a.mp4",
                "IPTV Channel|IPTV Playlist|https://dup.test/a.mp4"),
            merged.take(3).map { "${it.title}|${it.category}|${it.uri}" }
        )
        assertEquals(defaultUris, merged.drop(3).map { it.uri })
        assertEquals(merged, StreamRepository(app).getCustomStreams())
    }

    @Test
    fun pickedVideoIsKeptAndARepickMovesItToTheFront() {
        val a = pick("content://docs/a", "a")
        // No MediaStore provider is registered here, so the returned list holds only the pick.
        assertEquals(listOf(a), repo.addPickedLocalVideo(a))
        repo.addPickedLocalVideo(pick("content://docs/b", "b"))
        // Picking a again moves it to the front rather than adding a second copy.
        repo.addPickedLocalVideo(a)
        assertEquals(listOf("a", "b"), StreamRepository(app).getPickedLocalVideos().map { it.title })
        assertEquals(a, StreamRepository(app).getPickedLocalVideos()[0])
    }

    @Test
    fun scanListsPicksThenMediaStoreRowsWithoutDuplicatesAndKeepsRowsReadBeforeAnError() {
        // Must run before the scan so MediaStore queries reach FakeMediaStore.
        Robolectric.setupContentProvider(FakeMediaStore::class.java, "media")
        val p = pick("${Media.EXTERNAL_CONTENT_URI}/7", "mine")
        val list = repo.addPickedLocalVideo(p)
        assertEquals(
            listOf(
                "picked_mine|mine|Picked Video File|LOCAL|Picked Files",
                "local_9|clip.final|Camera • 5 MB|1080p|Camera",
                "local_3|Video_3|Phone Storage • 1 MB|MP4|Phone Storage",
                "local_5|drive|Road • 1 MB|720p|Road",
            ),
            list.map { "${it.id}|${it.title}|${it.subtitle}|${it.resolution}|${it.category}" }
        )
        with(list[1]) {
            assertEquals("${Media.EXTERNAL_CONTENT_URI}/9", uri)
            assertEquals(1000L, durationMs)
            assertEquals(VideoSourceType.LOCAL_FILE, sourceType)
        }
    }

    @Test
    fun bookmarkIsAppendedAfterTheDefaults() {
        repo.addWebBookmark("my tube", "tube.test/watch", true)
        val untitled = repo.addWebBookmark(" ", "http://host.test/v/1", false).last()
        val read = StreamRepository(app).getWebBookmarks()
        assertEquals(repo.getDefaultWebBookmarks(), read.take(7))
        with(read[7]) { assertEquals(listOf("my tube", "https://tube.test/watch", "MY"), listOf(title, url, badge)); assertTrue(useDesktopAgent) }
        assertEquals(listOf("host.test", "http://host.test/v/1", "WB"), listOf(untitled.title, untitled.url, untitled.badge))
        assertEquals(untitled, read[8])
    }

    @Test
    fun settingsAreSavedAndReadBack() {
        // Arguments are positional, so their order must match the CarProjectionSettings
        // constructor.
        val s = CarProjectionSettings(false, false, false, true, false, AspectRatioMode.ULTRAWIDE, false, 30, false, true)
        repo.saveSettings(s)
        assertEquals(s, StreamRepository(app).getSettings())
    }

    @Test
    fun defaultsWhenNothingIsStoredAndNothingIsSaved() {
        val streams = repo.getCustomStreams()
        assertEquals(repo.getDefaultStreams(), streams)
        assertEquals(repo.getBuiltInOfflineDemoVideo(), streams[0])
        assertEquals(RawResourceDataSource.buildRawResourceUri(R.raw.car_demo_video).toString(), streams[0].uri)
        assertEquals(repo.getDefaultWebBookmarks(), repo.getWebBookmarks())
        assertEquals(emptyList<VideoItem>(), repo.getPickedLocalVideos())
        assertEquals(CarProjectionSettings(defaultAspectRatio = AspectRatioMode.FIT), repo.getSettings())
        // Reading defaults must not store them.
        assertTrue(prefs.all.isEmpty())
    }

    @Test
    fun storedJsonFallsBackOrIsRewrittenAsTheGettersSay() {
        fun store(key: String, json: String) = prefs.edit().putString(key, json).commit()
        // Malformed text, an empty array and an entry with an unknown source type each make the
        // whole list fall back to the defaults; the stored text is the assertion message.
        for (bad in listOf("not json", "[]", """[{"uri":"https://a.test/1"},{"uri":"https://a.test/2","sourceType":"VHS"}]""")) {
            store("custom_streams_v3", bad)
            assertEquals(bad, repo.getDefaultStreams(), repo.getCustomStreams())
        }
        store("custom_streams_v3", """[{"id":"only","uri":"https://one.test/a.mp4"}]""")
        assertEquals(listOf("only"), repo.getCustomStreams().map { it.id })

        val raw = RawResourceDataSource.buildRawResourceUri(R.raw.car_demo_video).toString()
        // Five stored entries are expected back as three: two carrying the bundled demo's raw
        // resource URI, then the entry that stored only a URI.
        store("custom_streams_v3", """[{"id":"x","uri":"https://gtv-videos-bucket.test/a"},{"id":"y","uri":"https://archive.org/b"},""" +
            """{"id":"builtin_car_demo_mp4","uri":"file:///old.mp4"},{"id":"r","uri":"rawresource:///1"},{"uri":"https://ok.test/c"}]""")
        val read = repo.getCustomStreams()
        assertEquals(listOf(raw, raw, "https://ok.test/c"), read.map { it.uri })
        // Fields missing from stored JSON are expected to be filled with these values and isLive
        // set to true.
        with(read[2]) { assertEquals(listOf("Stream", "Streams", "HD", ""), listOf(title, category, resolution, subtitle)); assertTrue(isLive) }

        for (bad in listOf("{", "[]")) {
            store("web_bookmarks_v1", bad)
            assertEquals(repo.getDefaultWebBookmarks(), repo.getWebBookmarks())
        }
        // One non-object element is enough for the whole picked list to come back empty.
        store("picked_local_videos_v1", """[{"uri":"content://docs/a"},"text"]""")
        assertEquals(emptyList<VideoItem>(), repo.getPickedLocalVideos())
    }
}
