/*
 * Tracks a driver's game progress (XP, level, rank title, clean radar streak, flow score, trip top
 * speed, car skin) and publishes it as StateFlows for observers. Speed ticks, radar pass and radar
 * penalty events each read the current profile, build a modified copy, publish it, and save part
 * of it to SharedPreferences. Short achievement messages are cleared four seconds after being
 * shown. Demo mode drives a loop of synthetic speeds and one radar pass through the same entry
 * points. A single process-wide instance is obtained through getInstance.
 */
package com.pridalio.car.game

import android.content.Context
import android.content.SharedPreferences
import com.pridalio.car.radar.RadarCamera
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class DrivingGamificationManager private constructor(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences("pridalio_driver_arcade", Context.MODE_PRIVATE)
    
    /**
     * loadProfile reads prefs during construction, so prefs must stay declared above this line or
     * it would still be null here.
     */
    private val _driverProfile = MutableStateFlow(loadProfile())
    val driverProfile: StateFlow<DriverProfile> = _driverProfile.asStateFlow()

    private val _lastAchievement = MutableStateFlow<String?>(null)
    val lastAchievement: StateFlow<String?> = _lastAchievement.asStateFlow()

    private val _demoModeActive = MutableStateFlow(false)
    val demoModeActive: StateFlow<Boolean> = _demoModeActive.asStateFlow()

    private val _simulatedSpeed = MutableStateFlow(0)
    val simulatedSpeed: StateFlow<Int> = _simulatedSpeed.asStateFlow()

    /**
     * Starts at 0, so the first qualifying speed tick after construction awards XP at once. It
     * lives only in memory.
     */
    private var cruisingXpTimerMs = 0L
    /**
     * Everything launched here runs on the main thread, including the demo loop's calls into
     * onSpeedUpdate.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())
    private var demoJob: Job? = null

    private fun loadProfile(): DriverProfile {
        // A fresh install starts at 120 XP, which is below the 150 threshold, so the driver begins
        // at level 1. An unknown or missing skin id falls back to CYBER_GT.
        val xp = prefs.getInt("total_xp", 120)
        val streak = prefs.getInt("clean_streak", 0)
        val cleared = prefs.getInt("total_cleared", 0)
        val skinId = prefs.getString("selected_skin", CarSkin.CYBER_GT.id)
        val skin = CarSkin.entries.find { it.id == skinId } ?: CarSkin.CYBER_GT

        val derived = calculateLevelAndTitle(xp)
        
        return DriverProfile(
            totalXp = xp,
            currentLevel = derived.first,
            rankTitle = derived.second,
            cleanRadarStreak = streak,
            totalRadarsCleared = cleared,
            selectedCarSkin = skin
        )
    }

    /**
     * Only XP, streak, cleared count and skin are written; level and title are recomputed from XP
     * on load, and flow score and trip top speed are not stored. apply() writes asynchronously.
     */
    private fun saveProfile(profile: DriverProfile) {
        prefs.edit()
            .putInt("total_xp", profile.totalXp)
            .putInt("clean_streak", profile.cleanRadarStreak)
            .putInt("total_cleared", profile.totalRadarsCleared)
            .putString("selected_skin", profile.selectedCarSkin.id)
            .apply()
    }

    /**
     * Checks the highest threshold first, so the first match wins: 400 XP gives level 3 "Highway
     * Cruiser", while 399 gives level 2.
     */
    private fun calculateLevelAndTitle(xp: Int): Pair<Int, String> {
        return when {
            xp >= 1500 -> Pair(5, "Cairo Apex Legend")
            xp >= 800 -> Pair(4, "Desert Speedmaster")
            xp >= 400 -> Pair(3, "Highway Cruiser")
            xp >= 150 -> Pair(2, "Ring Road Pilot")
            else -> Pair(1, "Urban Novice")
        }
    }

    fun onSpeedUpdate(speedKmh: Int, isOverspeed: Boolean) {
        val now = System.currentTimeMillis()
        val current = _driverProfile.value
        
        // Update max top speed
        val newTopSpeed = if (speedKmh > current.tripTopSpeedKmh) speedKmh else current.tripTopSpeedKmh
        
        // Flow score drops while overspeeding and recovers while driving legally between 20 and 110 km/h
        var newFlowScore = current.flowScore
        // Overspeeding at 30 km/h or less leaves the score unchanged, and the score never drops
        // below 40 here. Legal speeds outside 20 to 110 also leave it unchanged.
        if (isOverspeed && speedKmh > 30) {
            newFlowScore = (newFlowScore - 1).coerceAtLeast(40)
        } else if (speedKmh in 20..110 && !isOverspeed) {
            newFlowScore = (newFlowScore + 1).coerceAtMost(100)
        }

        // Award XP if driving stably >= 35km/h without speeding
        var newXp = current.totalXp
        if (speedKmh >= 35 && !isOverspeed) {
            // The timer resets only when XP is awarded. Dropping below 35 km/h does not reset it,
            // so the first qualifying tick 15 s or more after the last award pays out immediately.
            if (now - cruisingXpTimerMs >= 15000) { // Every 15 seconds of stable cruising gives 5 XP
                cruisingXpTimerMs = now
                newXp += 5
            }
        }

        val derived = calculateLevelAndTitle(newXp)
        
        val newProfile = current.copy(
            tripTopSpeedKmh = newTopSpeed,
            flowScore = newFlowScore,
            totalXp = newXp,
            currentLevel = derived.first,
            rankTitle = derived.second
        )

        _driverProfile.value = newProfile
        // Saves only when XP changed, so ordinary speed ticks do not write to storage.
        if (newXp != current.totalXp) {
            saveProfile(newProfile)
        }
    }

    // Rewards passing a radar camera without speeding
    fun onRadarPassedCleanly(camera: RadarCamera) {
        val current = _driverProfile.value
        val bonusXp = 50
        val newStreak = current.cleanRadarStreak + 1
        val newCleared = current.totalRadarsCleared + 1
        // For example, 120 XP plus 50 gives 170, which moves a new driver from level 1 to level 2.
        val newXp = current.totalXp + bonusXp

        val derived = calculateLevelAndTitle(newXp)

        val newProfile = current.copy(
            cleanRadarStreak = newStreak,
            totalRadarsCleared = newCleared,
            totalXp = newXp,
            currentLevel = derived.first,
            rankTitle = derived.second
        )

        _driverProfile.value = newProfile
        saveProfile(newProfile)

        // Show achievement message
        showAchievement("🎯 RADAR CLEARED! +$bonusXp XP (Limit: ${camera.speedLimit} km/h)")
    }

    // Penalises speeding at a radar camera
    fun onRadarOverspeedPenalty(camera: RadarCamera) {
        val current = _driverProfile.value
        // This floor is 30, lower than the 40 floor in onSpeedUpdate: 50 becomes 35, and 40
        // becomes 30.
        val newFlow = (current.flowScore - 15).coerceAtLeast(30)
        val newProfile = current.copy(
            cleanRadarStreak = 0, // Reset clean streak!
            flowScore = newFlow
        )
        _driverProfile.value = newProfile
        saveProfile(newProfile)

        showAchievement("⚠️ Radar Overspeed! Streak Reset (${camera.speedLimit} km/h)")
    }

    fun selectCarSkin(skin: CarSkin) {
        val current = _driverProfile.value
        val newProfile = current.copy(selectedCarSkin = skin)
        _driverProfile.value = newProfile
        saveProfile(newProfile)
        showAchievement("🚗 Selected ${skin.displayName}")
    }

    private fun showAchievement(msg: String) {
        _lastAchievement.value = msg
        scope.launch {
            delay(4000)
            // The check stops an earlier message's timer from clearing a newer message that
            // replaced it.
            if (_lastAchievement.value == msg) {
                _lastAchievement.value = null
            }
        }
    }

    // --- Demo Mode ---

    fun toggleDemoMode() {
        if (_demoModeActive.value) {
            stopDemoMode()
        } else {
            startDemoMode()
        }
    }

    fun startDemoMode() {
        // Cancels any running loop first, so only one demo coroutine feeds speeds at a time.
        stopDemoMode()
        _demoModeActive.value = true

        // Speeds pass through onSpeedUpdate with no overspeed, so the demo earns XP and flow but
        // never a penalty. In the first cycle, speed climbs 0→96 in 32 steps, holds, scores a
        // clean pass, then falls by 4 to 52. Later cycles start from that lower value.
        demoJob = scope.launch {
            var speed = 0
            // The flag is checked only between phases. Cancelling demoJob in stopDemoMode also
            // ends the fixed delays early.
            while (_demoModeActive.value) {
                // 1. Accelerate in steps of 3 km/h up to about 95 km/h
                while (speed < 95 && _demoModeActive.value) {
                    speed += 3
                    _simulatedSpeed.value = speed
                    onSpeedUpdate(speed, false)
                    delay(120)
                }

                // 2. Hold cruising speed for a bit
                delay(4000)

                // 3. Simulate passing a 90 km/h radar cleanly
                val dummyCam = RadarCamera(
                    id = "demo_cam",
                    latitude = 30.0,
                    longitude = 31.0,
                    speedLimit = 90,
                    road = "Ring Road Demo"
                )
                onRadarPassedCleanly(dummyCam)
                
                delay(3000)

                // 4. Slow down in steps of 4 km/h to about 55 km/h
                while (speed > 55 && _demoModeActive.value) {
                    speed -= 4
                    _simulatedSpeed.value = speed
                    onSpeedUpdate(speed, false)
                    delay(120)
                }

                delay(2000)
            }
        }
    }

    fun stopDemoMode() {
        demoJob?.cancel()
        demoJob = null
        _demoModeActive.value = false
        // Resets the simulated speed only. XP, flow score and top speed earned during the demo
        // remain in the profile.
        _simulatedSpeed.value = 0
    }

    companion object {
        @Volatile
        private var INSTANCE: DrivingGamificationManager? = null

        fun getInstance(context: Context): DrivingGamificationManager {
            // Uses double-checked locking with a @Volatile field. The application context is
            // stored so the singleton does not keep an Activity alive.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: run {
                    val instance = DrivingGamificationManager(context.applicationContext)
                    INSTANCE = instance
                    instance
                }
            }
        }
    }
}
