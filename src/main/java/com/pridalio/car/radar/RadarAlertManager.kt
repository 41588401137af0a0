/*
 * Tracks the vehicle's position and speed, either from Android location providers or from a
 * scripted approach toward a camera, and turns each position into radar alert state. Every fix,
 * real or simulated, goes through processLocationUpdate, which queries nearby cameras, picks at
 * most one alert, and fans it out to the tone generator, the notification helper and the
 * gamification manager. When alerts stop, it decides whether the last alerted camera was actually
 * passed. Tracking and simulation are kept mutually exclusive. All state lives in a single
 * application-wide instance exposed as StateFlows.
 */
package com.pridalio.car.radar

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Looper
import com.pridalio.car.game.DrivingGamificationManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * ── وكيل رادار القيادة: يتتبع الموقع والسرعة، ويقيّم كاميرات الرادار القريبة،
 * ويطلق التنبيهات الصوتية والإشعارات ويُبلغ منظومة التلعيب بالسرعة الحالية.
 */
class RadarAlertManager private constructor(private val appContext: Context) : LocationListener {

    /**
     * These helpers are built from the application context, so they live as long as the singleton.
     */
    val repository = RadarRepository(appContext)
    private val notificationHelper = RadarNotificationHelper(appContext)
    private val gamificationManager = DrivingGamificationManager.getInstance(appContext)

    /**
     * Null when the service is unavailable, in which case startTracking does nothing.
     */
    private val locationManager = appContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
    /**
     * Location callbacks are delivered on the main looper and the simulation runs on
     * Dispatchers.Main, so both paths change the mutable fields below on the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())

    private val _activeAlert = MutableStateFlow<RadarAlert?>(null)
    val activeAlert: StateFlow<RadarAlert?> = _activeAlert.asStateFlow()

    /**
     * Reported location until the first real or simulated fix arrives.
     */
    private val _currentLocation = MutableStateFlow(Pair(30.0444, 31.2357))
    val currentLocation: StateFlow<Pair<Double, Double>> = _currentLocation.asStateFlow()

    private val _currentSpeedKmh = MutableStateFlow(0)
    val currentSpeedKmh: StateFlow<Int> = _currentSpeedKmh.asStateFlow()

    private val _currentHeading = MutableStateFlow(0f)
    val currentHeading: StateFlow<Float> = _currentHeading.asStateFlow()

    /**
     * Each pair is a camera and its distance in meters, as returned by the repository for the 3000
     * m search radius.
     */
    private val _nearestCameras = MutableStateFlow<List<Pair<RadarCamera, Float>>>(emptyList())
    val nearestCameras: StateFlow<List<Pair<RadarCamera, Float>>> = _nearestCameras.asStateFlow()

    private val _isTracking = MutableStateFlow(false)
    val isTracking: StateFlow<Boolean> = _isTracking.asStateFlow()

    private val _isSimulationActive = MutableStateFlow(false)
    val isSimulationActive: StateFlow<Boolean> = _isSimulationActive.asStateFlow()

    var settings: RadarSettings = RadarSettings()

    private var toneGenerator: ToneGenerator? = null
    private var lastSoundAlertTimeMs: Long = 0L
    /**
     * Together with lastSoundAlertTimeMs, this throttles repeated tones for the same camera.
     */
    private var lastAlertedCameraId: String? = null

    /**
     * The camera alerted most recently and the closest distance reached to it while alerts were
     * active. Both are reset once the alert disappears or moves to another camera, and when a
     * simulation ends.
     */
    private var lastActiveCamera: RadarCamera? = null
    private var minDistToLastActiveCamera: Float = Float.MAX_VALUE

    private var simulationJob: Job? = null

    companion object {
        @Volatile
        private var INSTANCE: RadarAlertManager? = null

        /**
         * Double-checked locking on the volatile INSTANCE, so only one instance is created. It is
         * always built from the application context, not the caller's context.
         */
        fun getInstance(context: Context): RadarAlertManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: RadarAlertManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    init {
        try {
            // If creation fails, toneGenerator stays null and tones are skipped without error.
            toneGenerator = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)
        } catch (e: Exception) {}
    }

    @SuppressLint("MissingPermission")
    fun startTracking() {
        // Returns early while already tracking or while a simulation is running, so the two
        // sources never mix.
        if (_isTracking.value || _isSimulationActive.value) return
        val lm = locationManager ?: return

        try {
            // GPS asks for updates every 1 s or 2 m, and network every 2 s or 5 m. Both deliver
            // fixes to this listener.
            if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                lm.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    1000L,
                    2f,
                    this,
                    Looper.getMainLooper()
                )
            }
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                lm.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    2000L,
                    5f,
                    this,
                    Looper.getMainLooper()
                )
            }
            // Set to true even when neither provider is enabled, as long as no SecurityException
            // occurred.
            _isTracking.value = true
            
            val lastGps = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            val lastNet = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            // Prefers the last GPS fix over the network fix, so the flows are filled immediately
            // instead of waiting for the first update.
            val bestLast = lastGps ?: lastNet
            if (bestLast != null) {
                onLocationChanged(bestLast)
            }
        } catch (e: SecurityException) {
            // A missing location permission leaves tracking marked as off.
            _isTracking.value = false
        }
    }

    fun stopTracking() {
        try {
            locationManager?.removeUpdates(this)
        } catch (e: Exception) {}
        _isTracking.value = false
        notificationHelper.cancelRadarNotification()
    }

    override fun onLocationChanged(location: Location) {
        // Converts m/s to km/h and truncates. For example, 20.9 m/s becomes 75.24 and then 75.
        // Without a speed value, 0 is used.
        val speedKmh = if (location.hasSpeed()) (location.speed * 3.6f).toInt() else 0
        // Without a bearing, the previous heading is kept rather than reset.
        val heading = if (location.hasBearing()) location.bearing else _currentHeading.value
        processLocationUpdate(location.latitude, location.longitude, speedKmh, heading)
    }

    fun processLocationUpdate(lat: Double, lon: Double, speedKmh: Int, heading: Float) {
        _currentLocation.value = Pair(lat, lon)
        _currentSpeedKmh.value = speedKmh
        _currentHeading.value = heading

        val nearby = repository.findNearbyCameras(lat, lon, 3000f)
        _nearestCameras.value = nearby

        val alert = evaluateAlert(lat, lon, speedKmh, heading, nearby)
        _activeAlert.value = alert

        // The minimum distance is kept across updates, so the check at clear time reflects the
        // closest approach and not the last reading.
        if (alert != null) {
            // An alert that moves straight to another camera ends the approach to the last one: it
            // is judged as below, where the alert vanishes, and the closest distance starts again.
            val switchedFrom = lastActiveCamera?.takeIf { it.id != alert.camera.id }
            if (switchedFrom != null) {
                if (minDistToLastActiveCamera <= 180f) {
                    if (speedKmh > switchedFrom.speedLimit + 2) {
                        gamificationManager.onRadarOverspeedPenalty(switchedFrom)
                    } else {
                        gamificationManager.onRadarPassedCleanly(switchedFrom)
                    }
                    notificationHelper.onCameraCleared(switchedFrom, settings)
                } else {
                    notificationHelper.cancelRadarNotification()
                }
                minDistToLastActiveCamera = Float.MAX_VALUE
            }
            lastActiveCamera = alert.camera
            minDistToLastActiveCamera = min(minDistToLastActiveCamera, alert.distanceMeters)

            triggerAudioFeedback(alert)
            notificationHelper.postRadarNotification(alert, settings)
            notificationHelper.handleVoiceAndVibrationAlert(alert, settings)

            gamificationManager.onSpeedUpdate(speedKmh, alert.isOverspeed)
        } else {
            gamificationManager.onSpeedUpdate(speedKmh, false)
            // The alert just vanished. The camera counts as passed only if the vehicle came within
            // 180 m of it. Otherwise the notification is simply withdrawn.
            val previousActive = lastActiveCamera
            if (previousActive != null) {
                // تم تجاوز الكاميرا فعلياً فقط إذا اقتربنا منها بما يكفي
                if (minDistToLastActiveCamera <= 180f) {
                    // Judged on the speed at the moment the alert disappears. For example, with a
                    // limit of 60, a speed of 63 is penalized and 62 is clean.
                    if (speedKmh > previousActive.speedLimit + 2) {
                        gamificationManager.onRadarOverspeedPenalty(previousActive)
                    } else {
                        gamificationManager.onRadarPassedCleanly(previousActive)
                    }
                    notificationHelper.onCameraCleared(previousActive, settings)
                } else {
                    notificationHelper.cancelRadarNotification()
                }

                lastActiveCamera = null
                minDistToLastActiveCamera = Float.MAX_VALUE
            }
        }
    }

    private fun evaluateAlert(
        lat: Double,
        lon: Double,
        speedKmh: Int,
        heading: Float,
        nearby: List<Pair<RadarCamera, Float>>
    ): RadarAlert? {
        if (nearby.isEmpty()) return null

        // Returns the first camera that qualifies, so the repository's list order decides between
        // several candidates.
        for ((cam, distance) in nearby) {
            // With a 60 km/h limit, a speed of 85 and a multiplier of 1.0, base is 85 and the
            // threshold is 900 m.
            val threshold = calculateThresholdDistance(cam.speedLimit, speedKmh) * settings.alertDistanceMultiplier
            if (distance > threshold) continue

            val camBearing = RadarRepository.calculateBearing(lat, lon, cam.latitude, cam.longitude)
            val angleDiff = calculateAngleDifference(heading, camBearing)

            // الكاميرا قريبة جداً أو تقع أمام اتجاه السير
            val isAheadOrClose = distance <= 150f || angleDiff <= 65f
            if (!isAheadOrClose) continue

            // Overspeed takes precedence over distance. An overspeeding car is OVERSPEED even at
            // 1000 m.
            val severity = if (speedKmh > (cam.speedLimit + 2)) {
                AlertSeverity.OVERSPEED
            } else if (distance <= 250f) {
                AlertSeverity.IMMINENT
            } else {
                AlertSeverity.APPROACHING
            }

            return RadarAlert(
                camera = cam,
                distanceMeters = distance,
                currentSpeedKmh = speedKmh,
                isOverspeed = severity == AlertSeverity.OVERSPEED,
                severity = severity,
                bearingDifference = angleDiff
            )
        }
        return null
    }

    private fun calculateThresholdDistance(camSpeed: Int, currentSpeed: Int): Float {
        // Uses the higher of the limit and the current speed, so a fast driver is warned earlier
        // on a slow road.
        val base = max(camSpeed, currentSpeed)
        return when {
            base >= 100 -> 1200f
            base >= 80 -> 900f
            base >= 60 -> 600f
            else -> 450f
        }
    }

    private fun calculateAngleDifference(deg1: Float, deg2: Float): Float {
        // Gives the shortest angular gap. For example, a heading of 350 and a bearing of 10 give
        // 340, which becomes 20.
        val diff = abs(deg1 - deg2) % 360
        return if (diff > 180) 360f - diff else diff
    }

    private fun triggerAudioFeedback(alert: RadarAlert) {
        if (!settings.soundAlertsEnabled) return
        val now = System.currentTimeMillis()
        // Overspeed tones may repeat every 3 s, and other tones every 6 s.
        val cooldown = if (alert.isOverspeed) 3000L else 6000L

        // A different camera ID bypasses the cooldown and sounds at once.
        if (now - lastSoundAlertTimeMs < cooldown && lastAlertedCameraId == alert.camera.id) {
            return
        }
        lastSoundAlertTimeMs = now
        lastAlertedCameraId = alert.camera.id

        try {
            val tone = if (alert.isOverspeed) {
                ToneGenerator.TONE_CDMA_EMERGENCY_RINGBACK
            } else {
                ToneGenerator.TONE_PROP_BEEP2
            }
            // Plays a 350 ms tone.
            toneGenerator?.startTone(tone, 350)
        } catch (e: Exception) {}
    }

    /**
     * ── محاكاة الاقتراب من كاميرا على الطريق المحدد بسرعة تتجاوز حدها ──
     */
    fun startSimulation(targetRoad: String = "Cairo Ring Road") {
        // Clears any earlier run and real tracking first, and raises the simulation flag so
        // startTracking refuses to start meanwhile.
        stopSimulation()
        stopTracking()
        _isSimulationActive.value = true

        val cameras = repository.getAllCameras()
        // Uses the first camera whose road matches case-insensitively, otherwise any camera. With
        // no cameras at all the flag drops again, so tracking can still start.
        val targetCam = cameras.firstOrNull { it.road.contains(targetRoad, ignoreCase = true) } ?: cameras.firstOrNull()
            ?: run { _isSimulationActive.value = false; return }

        simulationJob = scope.launch {
            val camLat = targetCam.latitude
            val camLon = targetCam.longitude
            // Drives 5 km/h above the limit, so the alert is always OVERSPEED.
            val speed = targetCam.speedLimit + 5
            var distToCam = 1500f

            val speedMs = speed * 1000f / 3600f
            val tickSeconds = 0.5f
            // For an 80 km/h camera: 85 km/h is about 23.6 m/s, giving about 11.8 m per 0.5 s
            // tick. Covering 1500 m takes roughly 127 ticks, or about 64 s.
            val moveStep = speedMs * tickSeconds

            while (distToCam > 0f && _isSimulationActive.value) {
                // Places the car due south of the camera at about 111 km per degree of latitude.
                // Heading 0 (north) points at the camera, so the angle check passes.
                val currentLat = camLat - (distToCam / 111000.0)
                processLocationUpdate(currentLat, camLon, speed, 0f)

                // The flag is rechecked each tick, so stopSimulation also ends the loop.
                delay((tickSeconds * 1000).toLong())
                distToCam -= moveStep
            }

            // Holds the last alert for one second before clearing it, with its notification and
            // the simulated camera, so real tracking does not judge it later.
            delay(1000L)
            _activeAlert.value = null
            _isSimulationActive.value = false
            notificationHelper.cancelRadarNotification()
            lastActiveCamera = null
            minDistToLastActiveCamera = Float.MAX_VALUE
        }
    }

    fun stopSimulation() {
        // Clears the alert, notification and simulated camera directly. The cleared-camera path in
        // processLocationUpdate does not run here, nor for the next real fix.
        simulationJob?.cancel()
        simulationJob = null
        _isSimulationActive.value = false
        _activeAlert.value = null
        notificationHelper.cancelRadarNotification()
        lastActiveCamera = null
        minDistToLastActiveCamera = Float.MAX_VALUE
    }

    /**
     * Stops both sources before releasing the tone generator and the notification helper.
     */
    fun release() {
        stopTracking()
        stopSimulation()
        toneGenerator?.release()
        toneGenerator = null
        notificationHelper.release()
    }

    override fun onProviderDisabled(provider: String) {}
    override fun onProviderEnabled(provider: String) {}
    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
}
