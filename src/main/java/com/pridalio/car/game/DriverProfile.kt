/*
 * Holds a driver's progression and trip stats, deriving level band figures from totalXp and
 * currentLevel. The level is stored, not computed, so a totalXp outside its band clamps to the
 * band edges.
 */
package com.pridalio.car.game

/**
 * Immutable snapshot of the local driver's progression & live session stats.
 */
data class DriverProfile(
    val totalXp: Int = 0,
    val currentLevel: Int = 1,
    val rankTitle: String = "Urban Novice",
    val cleanRadarStreak: Int = 0,
    val totalRadarsCleared: Int = 0,
    val tripDistanceKm: Float = 0f,
    val tripTopSpeedKmh: Int = 0,
    val flowScore: Int = 100,
    val selectedCarSkin: CarSkin = CarSkin.CYBER_GT
) {
    /** Total XP needed to leave the current level. */
    val xpForNextLevel: Int
        get() = when (currentLevel) {
            1 -> 150
            2 -> 400
            3 -> 800
            4 -> 1500
            else -> 3000
        }

    /**
     * XP earned within the current band, with no upper bound from level 5 on; for example, level 2
     * with 300 XP gives 150 of 250.
     */
    val xpInCurrentLevel: Int
        get() = when (currentLevel) {
            1 -> totalXp.coerceIn(0, 150)
            2 -> (totalXp - 150).coerceIn(0, 250)
            3 -> (totalXp - 400).coerceIn(0, 400)
            4 -> (totalXp - 800).coerceIn(0, 700)
            else -> (totalXp - 1500).coerceAtLeast(0)
        }

    /** Fraction of XP progress inside the current level band (0..1). */
    val levelProgressFraction: Float
        get() = when (currentLevel) {
            // Uses the same bands as xpInCurrentLevel; for example, level 3 at 600 XP gives
            // 200/400 = 0.5, and level 5 or higher always shows full.
            1 -> (totalXp / 150f).coerceIn(0f, 1f)
            2 -> ((totalXp - 150) / 250f).coerceIn(0f, 1f)
            3 -> ((totalXp - 400) / 400f).coerceIn(0f, 1f)
            4 -> ((totalXp - 800) / 700f).coerceIn(0f, 1f)
            else -> 1f
        }
}
