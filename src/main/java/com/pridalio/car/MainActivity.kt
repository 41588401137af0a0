/*
 * The phone app's start. It reads the stored streams, local videos, bookmarks and settings,
 * starts the shared player on the same playlist the car session uses (built-in demo, scanned
 * local videos, custom streams, one per uri) and shows the main screen: the bottom bar over
 * PridaLioMainScreenContent, or the Drive Arcade while that view mode is on. It also holds the
 * add-stream and import-M3U dialogs, the system file picker for local videos and the video
 * permission request.
 */
package com.pridalio.car

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.pridalio.car.data.StreamRepository
import com.pridalio.car.model.ScreenViewMode
import com.pridalio.car.model.VideoItem
import com.pridalio.car.model.VideoSourceType
import com.pridalio.car.player.PridaLioPlayerController
import com.pridalio.car.radar.RadarAlertManager
import com.pridalio.car.ui.AddStreamDialog
import com.pridalio.car.ui.BrandCyan
import com.pridalio.car.ui.DriveArcadeScreen
import com.pridalio.car.ui.ImportM3uDialog
import com.pridalio.car.ui.PridaLioMainScreenContent
import com.pridalio.car.ui.PridaLioMainScreenNavBar

/**
 * The screen state lives in fields, so the picker and permission results can update the lists
 * the screen shows.
 */
class MainActivity : ComponentActivity() {

    private val repository by lazy { StreamRepository(this) }

    private val settings by lazy { mutableStateOf(repository.getSettings()) }
    private val streams by lazy { mutableStateOf(repository.getCustomStreams()) }
    private val localVideos by lazy { mutableStateOf(builtInAndScannedVideos()) }
    private val webBookmarks by lazy { mutableStateOf(repository.getWebBookmarks()) }
    private val showCarKeyboard = mutableStateOf(false)
    private val webInputQuery = mutableStateOf("")
    private val selectedTab = mutableIntStateOf(0)
    private val showAddStreamDialog = mutableStateOf(false)
    private val showImportM3uDialog = mutableStateOf(false)

    /** Keeps a picked video file, with read access that lasts across restarts. */
    private val pickVideoFile = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            runCatching { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
            val picked = VideoItem(
                id = "picked_${uri.hashCode()}",
                title = displayName(uri),
                subtitle = "Picked Video File",
                uri = uri.toString(),
                sourceType = VideoSourceType.LOCAL_FILE,
                category = "Picked Files",
                resolution = "LOCAL",
            )
            localVideos.value = listOf(repository.getBuiltInOfflineDemoVideo()) + repository.addPickedLocalVideo(picked)
        }
    }

    /** Rescans once the video permission is granted. */
    private val requestVideoPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) localVideos.value = builtInAndScannedVideos()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val seenUris = HashSet<String>()
        val playlist = (listOf(repository.getBuiltInOfflineDemoVideo()) + repository.scanLocalVideos() + repository.getCustomStreams())
            .filter { seenUris.add(it.uri) }
        PridaLioPlayerController.initialize(applicationContext, playlist, settings.value.defaultAspectRatio)
        val radarManager = RadarAlertManager.getInstance(this)

        setContent {
            MaterialTheme(colorScheme = darkColorScheme(primary = BrandCyan, background = Color(0xFF070B14))) {
                val playerState = PridaLioPlayerController.state.collectAsState()
                val viewMode = playerState.value.currentViewMode
                val navBar = remember { PridaLioMainScreenNavBar(selectedTab) }
                // Back leaves the Drive Arcade for the split screen.
                BackHandler(enabled = viewMode == ScreenViewMode.DRIVE_ARCADE) {
                    PridaLioPlayerController.setViewMode(ScreenViewMode.SPLIT_SCREEN)
                }
                // The bar object is called inside a lambda, as a class implementing a composable
                // function type has no generic invoke to be passed as one.
                Scaffold(bottomBar = { navBar() }, containerColor = Color(0xFF070B14)) { innerPadding ->
                    if (viewMode == ScreenViewMode.DRIVE_ARCADE) {
                        DriveArcadeScreen(radarManager, Modifier.padding(innerPadding))
                    } else {
                        PridaLioMainScreenContent(
                            innerPadding = innerPadding,
                            viewMode = viewMode,
                            setViewMode = { PridaLioPlayerController.setViewMode(it) },
                            radarManager = radarManager,
                            playerState = playerState,
                            settings = settings,
                            showCarKeyboard = showCarKeyboard,
                            webInputQuery = webInputQuery,
                            onPickLocalVideoFile = { pickVideoFile.launch(arrayOf("video/*")) },
                            selectedTab = selectedTab,
                            streams = streams,
                            context = this@MainActivity,
                            repository = repository,
                            showAddStreamDialog = showAddStreamDialog,
                            showImportM3uDialog = showImportM3uDialog,
                            localVideos = localVideos,
                            onRequestVideoPermission = { requestVideoPermission.launch(videoPermission()) },
                            webBookmarks = webBookmarks,
                        )
                    }
                }
                if (showAddStreamDialog.value) {
                    AddStreamDialog(
                        onDismiss = { showAddStreamDialog.value = false },
                        onAdd = { title, url, category, isLive ->
                            streams.value = repository.addCustomStream(title, url, category, isLive)
                            showAddStreamDialog.value = false
                        },
                    )
                }
                if (showImportM3uDialog.value) {
                    ImportM3uDialog(
                        onDismiss = { showImportM3uDialog.value = false },
                        onImport = { text ->
                            streams.value = repository.importM3uPlaylist(text)
                            showImportM3uDialog.value = false
                        },
                    )
                }
            }
        }
    }

    /** The built-in demo first, then what the phone scan finds. */
    private fun builtInAndScannedVideos(): List<VideoItem> =
        listOf(repository.getBuiltInOfflineDemoVideo()) + repository.scanLocalVideos()

    /** READ_MEDIA_VIDEO from Android 13, READ_EXTERNAL_STORAGE before. */
    private fun videoPermission(): String =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_VIDEO else Manifest.permission.READ_EXTERNAL_STORAGE

    /** The file's display name without its extension, or the uri's last segment. */
    private fun displayName(uri: Uri): String {
        val name = runCatching {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
        }.getOrNull() ?: uri.lastPathSegment ?: "Local Video"
        return name.substringBeforeLast('.')
    }
}
