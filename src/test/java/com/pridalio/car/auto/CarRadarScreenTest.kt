/*
 * Opens CarRadarScreen from the car library root's "Egypt Speed Cameras" row and checks that it
 * shows, and rebuilds with, what RadarAlertManager holds.
 */
package com.pridalio.car.auto

import android.os.Looper
import androidx.car.app.OnDoneCallback
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.Row
import androidx.car.app.serialization.Bundleable
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestCarContext
import androidx.car.app.testing.TestScreenManager
import androidx.lifecycle.Lifecycle
import com.pridalio.car.data.StreamRepository
import com.pridalio.car.game.DrivingGamificationManager
import com.pridalio.car.radar.RadarAlertManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Builds its own car context instead of calling startCarSession, so the radar screen is reached
 * with no stored clips or session.
 */
@RunWith(RobolectricTestRunner::class)
class CarRadarScreenTest {

    /**
     * Flattens each row to "title|texts joined by spaces"; the casts and !! make the test fail
     * unless the template is a ListTemplate with a single list of rows.
     */
    private fun rowTexts(template: Any): List<String> =
        (template as ListTemplate).singleList!!.items.map { item ->
            val row = item as Row
            "${row.title}|${row.texts.joinToString(" ")}"
        }

    /**
     * The same row list is read before and after a location fix, to check the screen rebuilds from
     * the manager.
     */
    @Test
    fun libraryRowOpensRadarScreenThatFollowsTheManager() {
        // Clears each singleton's INSTANCE field through reflection so getInstance builds fresh
        // managers, not ones holding an earlier test's speed or alert.
        for (cls in listOf(RadarAlertManager::class.java, DrivingGamificationManager::class.java)) {
            cls.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        }
        val app = RuntimeEnvironment.getApplication()
        val carContext = TestCarContext.createCarContext(app)
        // The host lifecycle must be RESUMED for its ScreenManager to create and start pushed
        // screens.
        carContext.lifecycleOwner.registry.currentState = Lifecycle.State.RESUMED
        val screens = carContext.getCarService(TestScreenManager::class.java)
        val root = CarLibraryRootScreen(carContext, StreamRepository(app))
        screens.push(root)

        // The radar row is found by title rather than by index.
        val radarRow = (root.onGetTemplate() as ListTemplate).singleList!!.items
            .map { it as Row }.first { it.title.toString() == "Egypt Speed Cameras" }
        // The click goes through the row's delegate as the host would send it; both callback
        // methods ignore the result.
        radarRow.onClickDelegate!!.sendClick(object : OnDoneCallback {
            override fun onSuccess(response: Bundleable?) {}
            override fun onFailure(response: Bundleable) {}
        })
        // Runs the main-looper work the click posted, including the push of the radar screen.
        shadowOf(Looper.getMainLooper()).idle()
        val screen = screens.top as CarRadarScreen
        // The screen must have started, not only been pushed, before it follows the manager's
        // flows.
        assertTrue(screen.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
        val idle = rowTexts(screen.onGetTemplate())
        // With no fix yet the screen shows zero speed and no GPS.
        assertEquals("Speed|0 km/h • GPS off", idle[0])
        assertEquals("Active Alert|No camera ahead", idle[1])

        // A fix 500 m south of a 90 km/h camera at 100 km/h, heading at it.
        val radar = RadarAlertManager.getInstance(app)
        // Picks the camera on this road from the repository's camera list.
        val cam = radar.repository.getAllCameras().first { it.road == "Cairo Ring Road" }
        // One degree of latitude is about 111 km, so subtracting 500/111000 degrees puts the fix
        // about 500 m south; heading 0 points north at the camera, at 100 km/h.
        radar.processLocationUpdate(cam.latitude - 500 / 111_000.0, cam.longitude, 100, 0f)
        // Lets the manager's update reach the screen and its template rebuild.
        shadowOf(Looper.getMainLooper()).idle()

        val appManager = carContext.getCarService(TestAppManager::class.java)
        // The template the host received last for this screen, compared by identity, which shows
        // it rebuilt after the fix rather than what a fresh call would build.
        val shown = rowTexts(appManager.templatesReturned.last { it.first === screen }.second)
        // Same row count before and after; only the row contents change.
        assertEquals(idle.size, shown.size)
        assertEquals("Speed|100 km/h • GPS off", shown[0])
        // 100 km/h against a 90 km/h limit gives the overspeed text; only the leading "49" of the
        // distance is checked, so rounding of a figure just under 500 m still passes.
        assertTrue(shown[1], shown[1].startsWith("Active Alert|🚨 OVERSPEED: 90 km/h in 49"))
        assertTrue(shown[1].endsWith("• Cairo Ring Road"))
        // The nearest camera row shows the same limit and distance.
        assertTrue(shown[2], shown[2].startsWith("Nearest Camera 1|90 km/h in 49"))
    }
}
