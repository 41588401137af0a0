/*
 * Checks DrivingGamificationManager's XP levels and titles, the saved skin and progress, and the
 * demo cruise loop.
 */
package com.pridalio.car.game

import android.content.Context
import android.os.Looper
import com.pridalio.car.radar.RadarCamera
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * fresh() rebuilds the singleton before each test, so every test reads the profile from storage
 * rather than reusing a manager left by an earlier test.
 */
@RunWith(RobolectricTestRunner::class)
class DrivingGamificationManagerTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * This is the preferences file the profile is read from, as the band loop shows: it writes
     * total_xp straight into it, reloads, and checks the level derived from that total.
     */
    private val prefs = app.getSharedPreferences("pridalio_driver_arcade", Context.MODE_PRIVATE)

    /** Drops the singleton, so the next getInstance loads the profile from storage again. */
    private fun reloaded(): DrivingGamificationManager {
        // Reflection clears the static INSTANCE field. Without it, getInstance would return the
        // cached manager, and the stored XP or skin would never be read again.
        DrivingGamificationManager::class.java.getDeclaredField("INSTANCE")
            .apply { isAccessible = true }.set(null, null)
        return DrivingGamificationManager.getInstance(app)
    }

    @Before
    fun fresh() {
        reloaded()
    }

    @Test
    fun levelsAndTitlesFollowXpAndSkinAndProgressAreSaved() {
        val game = DrivingGamificationManager.getInstance(app)
        // A fresh profile starts at 120 XP, below the 150 that level 2 needs.
        with(game.driverProfile.value) {
            assertEquals(Triple(120, 1, "Urban Novice"), Triple(totalXp, currentLevel, rankTitle))
        }
        // A clean radar pass adds 50 XP. 120 + 50 = 170 crosses 150, so the level rises to 2 and
        // the streak to 1.
        game.onRadarPassedCleanly(RadarCamera("c1", 30.0, 31.0, 90, road = "Cairo Ring Road"))
        with(game.driverProfile.value) {
            assertEquals(Triple(170, 2, "Ring Road Pilot"), Triple(totalXp, currentLevel, rankTitle))
            assertEquals(1, cleanRadarStreak)
        }
        game.selectCarSkin(CarSkin.HYPERION_EV)

        // Reloading after selectCarSkin proves that the skin, XP, level and streak all come back
        // from storage, not from memory.
        with(reloaded().driverProfile.value) {
            assertEquals(CarSkin.HYPERION_EV, selectedCarSkin)
            assertEquals(Triple(170, 2, 1), Triple(totalXp, currentLevel, cleanRadarStreak))
        }

        // Each pair sits on one side of a threshold (150, 400, 800 or 1500); for example, 399
        // stays at level 2 while 400 reaches level 3.
        val bands = listOf(
            149 to (1 to "Urban Novice"), 150 to (2 to "Ring Road Pilot"),
            399 to (2 to "Ring Road Pilot"), 400 to (3 to "Highway Cruiser"),
            799 to (3 to "Highway Cruiser"), 800 to (4 to "Desert Speedmaster"),
            1499 to (4 to "Desert Speedmaster"), 1500 to (5 to "Cairo Apex Legend")
        )
        for ((xp, expected) in bands) {
            // commit() writes synchronously, so the reload just below already reads the new total.
            prefs.edit().putInt("total_xp", xp).commit()
            val p = reloaded().driverProfile.value
            assertEquals("xp $xp", expected, p.currentLevel to p.rankTitle)
        }
    }

    @Test
    fun demoCruiseAcceleratesPassesARadarAndStops() {
        val game = DrivingGamificationManager.getInstance(app)
        // The cruise runs on main-looper callbacks, so simulated time only advances when this
        // shadow looper is idled.
        val looper = shadowOf(Looper.getMainLooper())
        game.toggleDemoMode()
        assertTrue(game.demoModeActive.value)

        looper.idleFor(Duration.ofSeconds(2))
        assertTrue(game.simulatedSpeed.value in 30..60)

        // About 3.8 s of acceleration to 96 km/h, then a 4 s hold, then the clean radar pass.
        looper.idleFor(Duration.ofSeconds(7))
        with(game.driverProfile.value) {
            // The cruise tops out at 96 km/h, and its one clean pass adds 50 XP to the starting
            // 120, so the total is at least 170.
            assertEquals(96, tripTopSpeedKmh)
            assertEquals(1, cleanRadarStreak)
            assertTrue(totalXp >= 170)
        }

        // Stopping resets the speed to 0 at once. Idling 20 more seconds then shows that no
        // pending tick keeps driving or pays out again, since the streak stays at 1.
        game.toggleDemoMode()
        assertFalse(game.demoModeActive.value)
        assertEquals(0, game.simulatedSpeed.value)
        looper.idleFor(Duration.ofSeconds(20))
        assertEquals(0, game.simulatedSpeed.value)
        assertEquals(1, game.driverProfile.value.cleanRadarStreak)
    }
}
