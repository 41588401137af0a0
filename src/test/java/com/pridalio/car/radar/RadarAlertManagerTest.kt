/*
 * Drives RadarAlertManager with location fixes and with its scripted test drive, and checks the
 * alerts, the pass or penalty sent to the game, and the notification, speech and vibration.
 */
package com.pridalio.car.radar

import android.app.NotificationManager
import android.content.Context
import android.location.Location
import android.os.Looper
import android.os.Vibrator
import android.speech.tts.TextToSpeech
import com.pridalio.car.game.DrivingGamificationManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RadarAlertManagerTest {

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var radar: RadarAlertManager

    @Before
    fun freshSingletons() {
        for (cls in listOf(RadarAlertManager::class.java, DrivingGamificationManager::class.java)) {
            cls.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        }
        radar = RadarAlertManager.getInstance(app)
    }

    /** A fix metersSouth of the camera (negative: north of it), speed in m/s, heading in degrees. */
    private fun drive(cam: RadarCamera, metersSouth: Double, speedMs: Float, heading: Float = 0f): AlertSeverity? {
        radar.onLocationChanged(Location("gps").apply {
            latitude = cam.latitude - metersSouth / 111_000.0
            longitude = cam.longitude
            speed = speedMs
            bearing = heading
        })
        return radar.activeAlert.value?.severity
    }

    @Test
    fun fixesTowardCameraAlertThenPassOrPenaltyWithNotificationVoiceAndVibration() {
        val game = DrivingGamificationManager.getInstance(app)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val vibrator = shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        val cam = radar.repository.getAllCameras().first { it.road.contains("Cairo Ring Road") }
        assertEquals(90, cam.speedLimit)

        // 20 m/s is 72 km/h, legal at 90: the alert distance is 900 m and the camera must lie ahead.
        assertNull(drive(cam, 800.0, 20f, heading = 180f))
        assertNull(drive(cam, 2000.0, 20f))
        assertEquals(AlertSeverity.APPROACHING, drive(cam, 800.0, 20f))
        assertEquals(1, notifications.allNotifications.size)
        assertTrue(tts.lastSpokenText.contains("ahead"))
        assertTrue(vibrator.isVibrating)
        assertEquals(250L, vibrator.pattern.last())
        assertEquals(AlertSeverity.IMMINENT, drive(cam, 200.0, 20f))
        assertEquals(AlertSeverity.IMMINENT, drive(cam, 100.0, 20f))

        // 300 m past the camera it lies behind: the alert ends and the close, legal pass pays out.
        val before = game.driverProfile.value
        assertNull(drive(cam, -300.0, 20f))
        val passed = game.driverProfile.value
        assertEquals(before.totalXp + 50, passed.totalXp)
        assertEquals(before.cleanRadarStreak + 1, passed.cleanRadarStreak)
        assertEquals(0, notifications.allNotifications.size)
        assertTrue(tts.lastSpokenText.contains("passed"))

        // 30 m/s is 108 km/h: overspeed already at 1100 m, and passing at that speed costs the streak.
        assertEquals(AlertSeverity.OVERSPEED, drive(cam, 1100.0, 30f))
        assertTrue(radar.activeAlert.value!!.isOverspeed)
        assertTrue(tts.lastSpokenText.contains("Slow down"))
        assertEquals(400L, vibrator.pattern.last())
        assertEquals(AlertSeverity.OVERSPEED, drive(cam, 100.0, 30f))
        assertNull(drive(cam, -300.0, 30f))
        val penalised = game.driverProfile.value
        assertEquals(0, penalised.cleanRadarStreak)
        assertEquals(passed.totalXp, penalised.totalXp)
        assertTrue(game.lastAchievement.value!!.contains("Overspeed"))

        // An alert that ends while the car never came within 180 m counts as neither: the overspeed
        // tick takes one flow point and the legal one gives it back, with no penalty or bonus.
        assertEquals(AlertSeverity.OVERSPEED, drive(cam, 1000.0, 30f))
        assertNull(drive(cam, 1000.0, 30f, heading = 180f))
        assertEquals(penalised.flowScore, game.driverProfile.value.flowScore)
        assertEquals(penalised.totalXp, game.driverProfile.value.totalXp)
        assertEquals(0, notifications.allNotifications.size)

        // An alert that moves straight to a camera on another road judges the one just passed there,
        // and the new one only by its own approach.
        val far = radar.repository.getAllCameras().first { it.id == "eg_desert_road" }
        assertEquals(AlertSeverity.IMMINENT, drive(cam, 100.0, 20f))
        drive(far, 800.0, 20f)
        assertEquals(far.id, radar.activeAlert.value!!.camera.id)
        assertEquals(1, game.driverProfile.value.cleanRadarStreak)
        assertNull(drive(far, 800.0, 20f, heading = 180f))
        assertEquals(1, game.driverProfile.value.cleanRadarStreak)
    }

    @Test
    fun simulationDrivesOverspeedTowardTheNamedRoadUntilStopped() {
        val game = DrivingGamificationManager.getInstance(app)
        radar.startSimulation("Mehwar")
        assertTrue(radar.isSimulationActive.value)
        // About 60 m short of the camera.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))

        val alert = radar.activeAlert.value!!
        assertTrue(alert.camera.road.contains("Mehwar"))
        assertEquals(AlertSeverity.OVERSPEED, alert.severity)
        assertEquals(alert.camera.speedLimit + 5, radar.currentSpeedKmh.value)
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)

        radar.stopSimulation()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        assertFalse(radar.isSimulationActive.value)
        assertNull(radar.activeAlert.value)
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
        // The next real fix, with no alert, neither credits nor penalises the simulated camera.
        val before = game.driverProfile.value
        radar.processLocationUpdate(1.5, 2.5, 30, 0f)
        assertEquals(before.totalRadarsCleared, game.driverProfile.value.totalRadarsCleared)
        assertEquals(before.cleanRadarStreak, game.driverProfile.value.cleanRadarStreak)
    }
}
