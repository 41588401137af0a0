/*
 * Collects diagnostics for the app in two in-memory rings and one crash file, then turns them into
 * a shareable text report. startCapture installs an uncaught-exception handler that appends stack
 * traces to a file under filesDir. It also starts a daemon thread that pipes this process's logcat
 * into a 4000-line ring, while logError and logInfo feed a separate 300-line ring whether or not
 * capture runs. buildReport reads snapshots of both rings, the crash file, the package-manager
 * checks from quickChecks and the player controller's current state. exportAndShare runs
 * buildReport on a worker thread, writes the text to cacheDir and hands it to a share chooser
 * through a FileProvider URI.
 */
package com.pridalio.car.diag

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.content.FileProvider

import com.pridalio.car.player.PridaLioPlayerController

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

/**
 * App diagnostic & discovery logger.
 *
 * Captures this process's logcat into an in-memory ring buffer, keeps a separate
 * in-memory ring of recorded errors and info events, persists uncaught crashes to
 * a file on disk, and builds a shareable text report with Android Auto discovery checks.
 *
 * Live logcat capture is our own-process only.
 */
object DiagnosticsLogger {

    /**
     * Written only by startCapture and stopCapture; the reader loop itself watches captureRunning,
     * not this reference.
     */
    private var captureThread: Thread? = null
    /**
     * Volatile because the capture thread reads it on every line and writes false in its finally
     * block, while caller threads set and clear it.
     */
    @Volatile private var captureRunning = false

    /** In-memory ring for our own process's logcat. Max 4000 lines. */
    private val buffer = ArrayDeque<String>(MAX_LINES)
    /**
     * Guards buffer: the logcat thread appends under it while bufferedLineCount, clearBuffer and
     * snapshotBuffer read or clear from caller threads.
     */
    private val bufferLock = Any()

    /** Dedicated error ring — errors are recorded even if logcat capture is off. */
    private val errorLines = ArrayDeque<String>(MAX_ERRORS)
    /**
     * Shared by logError, logInfo and snapshotErrors, so both kinds of entry land in one ring in
     * the order they were logged.
     */
    private val errorLock = Any()

    /** Records an error to logcat and to the in-memory error ring. */
    fun logError(tag: String, message: String, throwable: Throwable? = null) {
        // Logcat gets the tag with an "PridaLio/" prefix, while the ring line keeps the bare
        // tag, e.g. tag "Player" logs as PridaLio/Player but is stored as "... E/Player: msg".
        android.util.Log.e("PridaLio/$tag", message, throwable)
        val line = buildString {
            append(timestamp())
            append(" E/").append(tag).append(": ").append(message)
            if (throwable != null) {
                // Only the exception's simple class name and message go into the ring; the full
                // stack trace reaches logcat only. A null message appends nothing, so an
                // IOException without one ends the line with "IOException: ".
                append(" — ").append(throwable.javaClass.simpleName).append(": ")
                append(throwable.message ?: "")
            }
        }
        synchronized(errorLock) {
            // Evict before adding so the ring never holds more than 300 entries; the 301st entry
            // pushes out the oldest.
            if (errorLines.size >= MAX_ERRORS) errorLines.removeFirst()
            errorLines.addLast(line)
        }
    }

    /** Records an info-level event to logcat and to the in-memory error ring. */
    fun logInfo(tag: String, message: String) {
        android.util.Log.i("PridaLio/$tag", message)
        // Same line shape as logError but with I/ and no exception part; info entries share the
        // 300 slots, so a burst of them can push older errors out.
        val line = "${timestamp()} I/$tag: $message"
        synchronized(errorLock) {
            if (errorLines.size >= MAX_ERRORS) errorLines.removeFirst()
            errorLines.addLast(line)
        }
    }

    /**
     * Copies under the lock so buildReport can iterate the list while logging threads keep
     * appending.
     */
    private fun snapshotErrors(): List<String> {
        synchronized(errorLock) { return errorLines.toList() }
    }

    /** Start capturing our own process's logcat into the ring buffer. */
    fun startCapture(context: Context) {
        // While a reader is active, repeated calls return here, so they do not spawn a second
        // logcat reader; the crash handler is installed only on the first call.
        if (captureRunning) return
        captureRunning = true
        // The application context is used because the crash-handler closure holds it for the life
        // of the process.
        val appContext = context.applicationContext
        // Installed before the thread starts, so crashes are persisted even when logcat cannot be
        // executed.
        installCrashHandler(appContext)

        captureThread = Thread {
            var process: Process? = null
            try {
                val pid = android.os.Process.myPid()
                // "--pid" limits output to this process and "-v time" prefixes each line with date
                // and time; without -d logcat keeps streaming, so the loop runs until the stream
                // closes or the flag is cleared.
                process = Runtime.getRuntime().exec(
                    arrayOf("logcat", "-v", "time", "--pid=$pid")
                )
                BufferedReader(InputStreamReader(process.inputStream)).use { reader ->
                    for (line in reader.lineSequence()) {
                        // Checked once per line received, so a stop takes effect on the next line
                        // logcat emits or when the stream closes. The interrupt from stopCapture
                        // ends this reader even when a later startCapture has raised the flag again.
                        if (!captureRunning || Thread.currentThread().isInterrupted) break
                        synchronized(bufferLock) {
                            // Same evict-then-add rule as the error ring, capped at 4000 lines.
                            if (buffer.size >= MAX_LINES) buffer.removeFirst()
                            buffer.addLast(line)
                        }
                    }
                }
            } catch (e: Exception) {
                // logcat not available or self-read blocked — that is fine
            } finally {
                // Clearing the flag when the reader ends on its own lets isCapturing report false
                // and lets a later startCapture begin again; a stopped reader leaves the flag to
                // the reader that replaced it. The logcat child ends with its reader.
                if (!Thread.currentThread().isInterrupted) captureRunning = false
                process?.destroy()
            }
        }.apply {
            // Daemon, so this reader never keeps the process alive by itself.
            isDaemon = true
            name = "PridaLioDiagnosticsLogcat"
            start()
        }
    }

    fun stopCapture() {
        captureRunning = false
        // The flag is cleared first so the loop exits on its next line; the thread is then
        // interrupted and its reference dropped.
        captureThread?.interrupt()
        captureThread = null
    }

    /**
     * Reports the flag only; it turns false after stopCapture or when the reader thread ends by
     * itself.
     */
    fun isCapturing(): Boolean = captureRunning

    fun bufferedLineCount(): Int {
        synchronized(bufferLock) { return buffer.size }
    }

    /**
     * Only the logcat ring is emptied; recorded errors and the crash file are left as they are.
     */
    fun clearBuffer() {
        synchronized(bufferLock) { buffer.clear() }
    }

    private fun snapshotBuffer(): List<String> {
        synchronized(bufferLock) { return buffer.toList() }
    }

    // ── Persistent crash file ────────────────────────────────────────────────

    private fun crashHistoryFile(context: Context): File {
        // mkdirs runs on every lookup so the directory exists before appendText or readText;
        // appendText creates the file itself on the first crash.
        val dir = File(context.filesDir, "crashes")
        if (!dir.exists()) dir.mkdirs()
        return File(dir, "crash_history.txt")
    }

    /** Set once our handler is in place, so a later startCapture does not wrap it in another. */
    private var crashHandlerInstalled = false

    private fun installCrashHandler(appContext: Context) {
        if (crashHandlerInstalled) return
        crashHandlerInstalled = true
        // Keep the handler that was installed before ours so crashes are still forwarded to it.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Replaces the process-wide default, so every thread without its own handler ends up here.
        // Each crash appends a header with time and thread name plus the full stack trace, and the
        // file keeps growing until clearCrashHistory deletes it.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                val file = crashHistoryFile(appContext)
                file.appendText(
                    "\n=== ${timestamp()} thread=${thread.name} ===\n" +
                            "${throwable.stackTraceToString()}\n"
                )
            } catch (e: Exception) {
                // Crash-handler writes are best-effort only.
            }
            // Forwarding after the write lets the earlier handler run its usual crash handling
            // once the trace is on disk; with no earlier handler this just returns.
            previousHandler?.uncaughtException(thread, throwable)
        }
    }

    // ── Report building ──────────────────────────────────────────────────────

    data class QuickCheck(
        val label: String,
        val value: String,
        val ok: Boolean?
    )

    /** Build a quick multi-row health summary. */
    fun quickChecks(context: Context): List<QuickCheck> {
        val pm = context.packageManager
        /**
         * Rows are added in a fixed order, which buildReport prints unchanged.
         */
        val checks = mutableListOf<QuickCheck>()

        // 1) Our own package + version
        val pinfo = runCatching {
            // runCatching turns a failed lookup into null, which produces the "Not installed!" row
            // instead of an exception.
            pm.getPackageInfo(context.packageName, 0)
        }.getOrNull()

        if (pinfo == null) {
            checks += QuickCheck("App package", "Not installed!", false)
        } else {
            // longVersionCode exists from API 28; older releases fall back to the int versionCode
            // widened to Long.
            val vc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pinfo.longVersionCode else @Suppress("DEPRECATION") pinfo.versionCode.toLong()
            checks += QuickCheck("App version", "${pinfo.versionName} ($vc)", true)
            val updated = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(pinfo.lastUpdateTime))
            // A null ok marks a purely informational row, neither pass nor fail.
            checks += QuickCheck("Last updated", updated, null)

            // Installed from — where did it come from?
            val details = getInstallDetails(pm, context.packageName)
            // Falls back to the initiating package when no installer is recorded; before API 30
            // the initiator is always empty, so a blank installer there stays blank.
            val installer = details.installer.ifBlank { details.initiator }
            // Branches are tried in order: exact installer matches first, then substring matches
            // on the fallback value. Installer "" with a vending initiator gives the "(initiator)"
            // row; "com.android.shell" or blank gives "adb / unknown installer" with ok false; any
            // other name is shown as is and marked false.
            val src = when {
                details.installer == "com.android.vending" -> "Google Play Store \u2713" to true
                details.installer == "com.google.android.feedback" -> "Google Play Store \u2713" to true
                installer.contains("com.android.vending") || installer.contains("com.google.android.feedback") -> "Google Play Store (initiator) \u2713" to true
                installer.contains("packageinstaller") -> "System Installer (sideload)" to true
                installer.contains("com.android.shell") || installer.isBlank() -> "adb / unknown installer" to false
                else -> installer to false
            }
            checks += QuickCheck("Installed from", src.first, src.second)
        }

        // 2) Android Auto host app present?
        /**
         * A failed lookup of the host package yields the NOT INSTALLED row rather than an
         * exception.
         */
        val aaInfo = runCatching { pm.getPackageInfo(AA_HOST_PACKAGE, 0) }.getOrNull()
        if (aaInfo == null) {
            checks += QuickCheck("Android Auto app", "NOT INSTALLED on phone", false)
        } else {
            val aaVc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) aaInfo.longVersionCode else @Suppress("DEPRECATION") aaInfo.versionCode.toLong()
            checks += QuickCheck("Android Auto app", "${aaInfo.versionName ?: "?"} ($aaVc)", true)
            // A null applicationInfo counts as disabled, the same as enabled being false.
            val aaEnabled = if (aaInfo.applicationInfo?.enabled == true) "Yes" else "Disabled!"
            checks += QuickCheck("Android Auto enabled", aaEnabled, aaInfo.applicationInfo?.enabled == true)
        }

        // 3) CarAppService registered?
        val serviceIntent = Intent(CAR_APP_SERVICE_ACTION)
            .setPackage(context.packageName)
        /**
         * Matches only a service in this package whose intent filter declares this action and the
         * navigation category; a CarAppService filed under another category shows as Missing.
         */
        serviceIntent.addCategory(NAV_CATEGORY)
        val serviceResolved = runCatching {
            pm.queryIntentServices(serviceIntent, 0)
        }.getOrNull().orEmpty()
        checks += QuickCheck(
            "CarAppService (AA navigation)",
            if (serviceResolved.isNotEmpty()) "Registered \u2713" else "Missing! Reinstall the APK",
            serviceResolved.isNotEmpty()
        )

        // 4) MediaBrowserService registered?
        val mbsIntent = Intent("android.media.browse.MediaBrowserService")
            .setPackage(context.packageName)
        val mbsResolved = runCatching {
            pm.queryIntentServices(mbsIntent, 0)
        }.getOrNull().orEmpty()
        checks += QuickCheck(
            "MediaBrowserService (AA media)",
            if (mbsResolved.isNotEmpty()) "Registered \u2713" else "Disabled",
            mbsResolved.isNotEmpty()
        )

        // 5) AA application meta-data present?
        val metaPresent = runCatching {
            val ai = pm.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            // metaData is null when the manifest declares no meta-data at all, hence the check
            // before containsKey; any exception counts as absent.
            ai.metaData != null && ai.metaData.containsKey("com.google.android.gms.car.application")
        }.getOrDefault(false)
        checks += QuickCheck("AA application meta-data", if (metaPresent) "Present \u2713" else "Missing!", metaPresent)

        // 6) Projection state
        val ps = PridaLioPlayerController.state.value
        checks += QuickCheck(
            "Car display connection",
            ps.carDisplayName,
            ps.isCarDisplayConnected
        )
        checks += QuickCheck(
            "Active video surface",
            "${ps.activeSurfaceTarget} \u2022 firstFrame=${ps.hasRenderedFirstFrame}",
            ps.activeSurfaceTarget != "NONE"
        )
        if (ps.errorMessage != null) {
            // Added only when an error is set, so a healthy state produces no row here.
            checks += QuickCheck("Last playback error", ps.errorMessage, false)
        }

        return checks
    }

    /**
     * Returns the installing, initiating and originating package names.
     * Before API 30 only the installer is known, from PackageManager.getInstallerPackageName.
     */
    private fun getInstallDetails(pm: PackageManager, packageName: String): InstallSourceDetails {
        try {
            // getInstallSourceInfo exists from API 30; each missing name becomes "" so callers can
            // use ifBlank without null checks.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val info = pm.getInstallSourceInfo(packageName)
                return InstallSourceDetails(
                    installer = info.installingPackageName ?: "",
                    initiator = info.initiatingPackageName ?: "",
                    originating = info.originatingPackageName ?: ""
                )
            } else {
                @Suppress("DEPRECATION")
                val legacy = pm.getInstallerPackageName(packageName) ?: ""
                return InstallSourceDetails(legacy, "", "")
            }
        } catch (e: Exception) {
            // Any failure yields all-empty details, which quickChecks shows as "adb / unknown
            // installer".
            return InstallSourceDetails("", "", "")
        }
    }

    /**
     * Same installer-then-initiator fallback that quickChecks applies inline.
     */
    private fun resolveInstaller(pm: PackageManager, pi: android.content.pm.PackageInfo): String {
        val details = getInstallDetails(pm, pi.packageName)
        return details.installer.ifBlank { details.initiator }
    }

    /**
     * Empty strings stand for an unknown name; on releases before API 30 initiator and originating
     * are always empty.
     */
    data class InstallSourceDetails(
        val installer: String,
        val initiator: String,
        val originating: String
    )

    /** Build the full report text. */
    fun buildReport(context: Context): String {
        val now = timestamp()
        val sb = StringBuilder()
        sb.appendLine("==============================================")
        sb.appendLine(" PridaLio Car \u2014 Android Auto Diagnostics Report")
        sb.appendLine(" Generated: $now")
        sb.appendLine("==============================================")
        sb.appendLine()

        // Device
        sb.appendLine("--- Device ---")
        sb.appendLine("Manufacturer : ${Build.MANUFACTURER}")
        sb.appendLine("Model        : ${Build.MODEL}")
        sb.appendLine("Android      : ${Build.VERSION.RELEASE} (SDK ${Build.VERSION.SDK_INT})")
        sb.appendLine("Build        : ${Build.DISPLAY}")
        sb.appendLine()

        // App
        sb.appendLine("--- PridaLio App ---")
        /**
         * The package section has its own try, so a lookup failure prints one line and the rest of
         * the report still builds.
         */
        try {
            val pm = context.packageManager
            val pi = pm.getPackageInfo(context.packageName, 0)
            val details = getInstallDetails(pm, context.packageName)
            sb.appendLine("Package      : ${pi.packageName}")
            val vc = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) pi.longVersionCode else @Suppress("DEPRECATION") pi.versionCode.toLong()
            sb.appendLine("Version      : ${pi.versionName} (code $vc)")
            sb.appendLine("First install: ${SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(pi.firstInstallTime))}")
            sb.appendLine("Last update  : ${SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(pi.lastUpdateTime))}")
            sb.appendLine("Installing pkg: ${details.installer.ifBlank { "(none recorded)" }}")
            sb.appendLine("Initiating pkg: ${details.initiator.ifBlank { "(none recorded)" }}")
        } catch (e: Throwable) {
            sb.appendLine("Package      : lookup failed (${e.message})")
        }
        sb.appendLine()

        // Quick Auto discovery checks
        sb.appendLine("--- Android Auto Discovery Checks ---")
        /**
         * The ok flags are dropped here; only label and value are printed, with the label padded
         * to 34 columns so the colons line up.
         */
        val checks = quickChecks(context)
        checks.forEach { c ->
            sb.appendLine("${c.label.padEnd(34)}: ${c.value}")
        }
        sb.appendLine()

        // Player
        sb.appendLine("--- Player & Projection State ---")
        /**
         * Catches Throwable, so even an Error raised while reading controller state leaves a
         * one-line note instead of aborting the report.
         */
        try {
            val ps = PridaLioPlayerController.state.value
            sb.appendLine("Car display connected : ${ps.isCarDisplayConnected} (${ps.carDisplayName})")
            sb.appendLine("Active surface target : ${ps.activeSurfaceTarget} (firstFrame=${ps.hasRenderedFirstFrame})")
            sb.appendLine("View mode             : ${ps.currentViewMode}")
            sb.appendLine("Active item           : ${ps.activeItem?.title ?: "(none)"}")
            sb.appendLine("Web mode              : ${ps.isWebMode} (${ps.activeWebUrl})")
            sb.appendLine("Playing / buffering   : ${ps.isPlaying} / ${ps.isBuffering}")
            sb.appendLine("Video size            : ${ps.videoWidth}x${ps.videoHeight}")
            sb.appendLine("Aspect mode           : ${ps.aspectRatioMode.label}")
            sb.appendLine("Full-screen nav       : ${ps.isCarFullscreenNav}")
            ps.errorMessage?.let { sb.appendLine("Last error            : $it") }
        } catch (e: Throwable) {
            sb.appendLine("Player state unavailable: ${e.message}")
        }
        sb.appendLine()

        // Errors (last 100 recorded)
        sb.appendLine("--- Recent Errors (always captured) ---")
        val errors = snapshotErrors()
        if (errors.isEmpty()) {
            sb.appendLine("(no errors recorded since app start)")
        } else {
            // The ring holds up to 300 entries, but only the newest 100 are printed, oldest first.
            errors.takeLast(100).forEach { sb.appendLine(it) }
        }
        sb.appendLine()

        // Crash history (persisted)
        sb.appendLine("--- Crash History (persisted) ---")
        val crashFile = crashHistoryFile(context)
        if (crashFile.exists() && crashFile.length() > 0) {
            // The whole file is read into memory and only its last 4000 characters are kept, so
            // the section can begin in the middle of a trace.
            val crashText = crashFile.readText()
            // Keep only the tail of the crash history
            sb.appendLine(crashText.takeLast(4000))
        } else {
            sb.appendLine("(no crashes recorded)")
        }
        sb.appendLine()

        // Recent logcat — ONLY our own pid
        sb.appendLine("--- Recent App Logcat (own process, last 4000 max) ---")
        val lines = snapshotBuffer()
        if (lines.isEmpty()) {
            sb.appendLine("(logcat capture unavailable or empty)")
        } else {
            // Up to 4000 lines, in arrival order, from a snapshot, so capture continues while the
            // report is built.
            lines.forEach { sb.appendLine(it) }
        }
        sb.appendLine()

        sb.appendLine("NOTE: Third-party apps cannot read the Android Auto host (gearhead) logs.")
        sb.appendLine("If AA discovery still fails with all checks OK above, reboot the phone,")
        sb.appendLine("reconnect, and check AA phone app -> Settings -> Customize launcher.")
        return sb.toString()
    }

    /**
     * Writes the report to a file in the app's cache, opens a share chooser for it
     * and passes the file to [onReady], or null if writing or sharing failed.
     */
    fun exportAndShare(context: Context, onReady: (File?) -> Unit) {
        // Runs off the calling thread because buildReport queries the package manager and reads
        // files; onReady is invoked on this worker thread, not on the caller's.
        Thread {
            val report = buildReport(context)
            val dir = File(context.cacheDir, "diagnostics")
            if (!dir.exists()) dir.mkdirs()
            // The millisecond timestamp keeps every export in its own file; earlier exports stay
            // in cacheDir.
            val file = File(dir, "pridalio_diagnostics_${System.currentTimeMillis()}.txt")
            try {
                file.writeText(report)

                // The authority must match a FileProvider declared as the package name plus
                // ".fileprovider" whose paths cover cacheDir/diagnostics; otherwise getUriForFile
                // throws and onReady receives null.
                val uri = FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.fileprovider",
                    file
                )
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    putExtra(Intent.EXTRA_SUBJECT, "PridaLio Car Diagnostics Report")
                    putExtra(Intent.EXTRA_TEXT, "PridaLio Car diagnostics \u2014 see attached file.")
                    // Lets the receiving app read the content URI without holding any storage
                    // permission.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    // Needed because the context may not be an Activity, and starting an activity
                    // from a non-Activity context requires a new task.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(
                    Intent.createChooser(intent, "Share diagnostics")
                )
                // Reached only after the chooser has started; if startActivity throws, the file is
                // already written but the caller still gets null.
                onReady(file)
            } catch (e: Exception) {
                // Sharing failed; tell the caller with a null file.
                onReady(null)
            }
        }.apply {
            name = "PridaLioDiagnosticsExport"
            start()
        }
    }

    /** Clear the persisted crash history. */
    fun clearCrashHistory(context: Context) {
        // A missing file makes delete return false, and runCatching absorbs any exception, so
        // calling this never throws.
        runCatching { crashHistoryFile(context).delete() }
    }

    private fun timestamp(): String {
        // A new SimpleDateFormat per call because the class is not thread-safe and this runs on
        // logging, capture, crash and export threads.
        return SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
    }

    private const val MAX_LINES = 4000
    private const val MAX_ERRORS = 300
    private const val CAR_APP_SERVICE_ACTION = "androidx.car.app.CarAppService"
    private const val NAV_CATEGORY = "androidx.car.app.category.NAVIGATION"
    private const val AA_HOST_PACKAGE = "com.google.android.projection.gearhead"
}
