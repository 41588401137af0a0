/*
 * Turns radar alerts into things the driver notices without looking at the app: one updating
 * notification on its own channel, spoken text through TextToSpeech and vibration. The manager
 * calls it on every fix that carries an alert, so speech and vibration fire only when the camera
 * or the severity changes, and the notification alerts once until it is cancelled.
 */
package com.pridalio.car.radar

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import android.speech.tts.TextToSpeech
import androidx.core.app.NotificationCompat
import java.util.Locale

/**
 * Notification, voice and vibration output for radar alerts.
 */
class RadarNotificationHelper(private val context: Context) {

    private val notificationManager =
        context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager

    @Suppress("DEPRECATION")
    private val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator

    /**
     * Becomes true once the speech engine reports success; speech asked for before that is
     * skipped.
     */
    private var ttsReady = false
    private var tts: TextToSpeech? = TextToSpeech(context) { status ->
        if (status == TextToSpeech.SUCCESS) {
            tts?.language = Locale.US
            ttsReady = true
        }
    }

    /**
     * Camera id and severity of the last spoken and vibrated alert, cleared when the alert ends.
     */
    private var lastAnnouncedKey: String? = null

    companion object {
        /** Notification channel for speed camera alerts, created at high importance. */
        const val CHANNEL_ID = "radar_alerts"
        /** The one id under which the alert notification is posted, updated and cancelled. */
        const val NOTIFICATION_ID = 4701
    }

    init {
        notificationManager?.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Speed camera alerts", NotificationManager.IMPORTANCE_HIGH)
        )
    }

    /**
     * Posts or updates the radar notification with the camera's limit, distance and road. It
     * alerts only the first time after a cancel, and silently when sound alerts are off.
     */
    fun postRadarNotification(alert: RadarAlert, settings: RadarSettings) {
        val title = if (alert.isOverspeed) {
            "Overspeed: ${alert.currentSpeedKmh} km/h"
        } else {
            "Speed camera ahead"
        }
        val text = "${alert.camera.speedLimit} km/h in ${alert.distanceFormatted} • ${alert.camera.road}"
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentTitle(title)
            .setContentText(text)
            .setCategory(NotificationCompat.CATEGORY_NAVIGATION)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(!settings.soundAlertsEnabled)
            .build()
        notificationManager?.notify(NOTIFICATION_ID, notification)
    }

    /**
     * Speaks (unless sound alerts are off) and vibrates when the alert's camera or severity differs
     * from the last one handled; overspeed gets a longer vibration pattern.
     */
    fun handleVoiceAndVibrationAlert(alert: RadarAlert, settings: RadarSettings) {
        val key = "${alert.camera.id}:${alert.severity}"
        if (key == lastAnnouncedKey) return
        lastAnnouncedKey = key

        if (settings.soundAlertsEnabled) {
            val phrase = when (alert.severity) {
                AlertSeverity.OVERSPEED -> "Slow down. Speed limit ${alert.camera.speedLimit}."
                AlertSeverity.IMMINENT -> "Speed camera close. Limit ${alert.camera.speedLimit}."
                else -> "Speed camera ahead in ${alert.distanceFormatted}. Limit ${alert.camera.speedLimit}."
            }
            speak(phrase)
        }
        val pattern = if (alert.isOverspeed) {
            longArrayOf(0, 400, 150, 400, 150, 400)
        } else {
            longArrayOf(0, 250)
        }
        vibrate(pattern)
    }

    /**
     * Called once the vehicle has passed the camera: withdraws the notification and, unless sound
     * alerts are off, says so.
     */
    fun onCameraCleared(camera: RadarCamera, settings: RadarSettings) {
        cancelRadarNotification()
        if (settings.soundAlertsEnabled) {
            speak("Speed camera passed on ${camera.road.ifBlank { "this road" }}.")
        }
    }

    /**
     * Removes the notification and forgets the last alert, so the next one is announced again.
     */
    fun cancelRadarNotification() {
        notificationManager?.cancel(NOTIFICATION_ID)
        lastAnnouncedKey = null
    }

    /**
     * Removes the notification and shuts the speech engine down; the helper speaks no more.
     */
    fun release() {
        cancelRadarNotification()
        ttsReady = false
        tts?.shutdown()
        tts = null
    }

    private fun speak(phrase: String) {
        if (!ttsReady) return
        tts?.speak(phrase, TextToSpeech.QUEUE_FLUSH, null, "radar_alert")
    }

    private fun vibrate(pattern: LongArray) {
        vibrator?.vibrate(VibrationEffect.createWaveform(pattern, -1))
    }
}
