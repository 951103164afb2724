/*
 * Collects crash records, GPS state, GNSS status, Flutter errors and GPS sample metrics into one
 * text log in no-backup storage, kept to the last MAX_LOG_CHARS characters. Most entry points
 * clean their input, take a timestamp and queue the write on a single daemon thread, so writes are
 * serialized and callers never block on disk. Uncaught crashes skip the queue and write on the
 * crashing thread. The GPS metric fields are read and changed only inside queued tasks, so that
 * one thread owns them and a reset lands after samples already queued. report reads the log back
 * together with device details as JSON.
 */
package app.teldara.core

import android.content.Context
import android.os.Build
import android.os.SystemClock
import app.teldara.teldara.BuildConfig
import teldara.offline.FullGnssTracking
import teldara.offline.GeoFix
import teldara.offline.GpsDiagnosticsWindow
import teldara.offline.GpsSnapshot
import teldara.offline.TimedGeoFix
import teldara.offline.distanceM
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import org.json.JSONObject

/** Size-capped diagnostics log kept in no-backup storage. */
object Diagnostics {
    /**
     * Both writing and reporting keep only this many trailing characters of the log.
     */
    private const val MAX_LOG_CHARS = 96_000

    /**
     * Random eight-character tag added to lifecycle lines so that entries from different process
     * runs can be told apart.
     */
    private val processRun = UUID.randomUUID().toString().take(8)
    /**
     * One worker with a queue of 128 tasks. When the queue is full, DiscardOldestPolicy drops the
     * oldest pending write to make room, so a burst loses its earliest lines. The daemon thread
     * does not keep the process alive.
     */
    private val writer = ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(128),
        { task -> Thread(task, "teldara-diagnostics").apply { isDaemon = true } },
        ThreadPoolExecutor.DiscardOldestPolicy(),
    )
    /**
     * The window and the three fields below are touched only on the writer thread. lastSampleNanos
     * starts at 0, so the first sample after a reset is written unless now is below five seconds.
     */
    private val window = GpsDiagnosticsWindow()
    private var previousFix: TimedGeoFix? = null
    private var anchor: GeoFix? = null
    private var lastSampleNanos = 0L

    /**
     * runCatching keeps a failing task from killing the worker thread. Any exception thrown by
     * execute itself is swallowed.
     */
    private fun background(action: () -> Unit) {
        try {
            writer.execute { runCatching(action) }
        } catch (_: Exception) {
        }
    }

    @Volatile
    private var installed = false

    @Synchronized
    fun install(context: Context) {
        if (installed) return
        installed = true
        val app = context.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            record(app, "UNCAUGHT", error)
            previous?.uncaughtException(thread, error)
        }
    }

    /**
     * The message is used only when it is an upper-case token of 2 to 111 characters, such as
     * GPS_TIMEOUT. Otherwise the class name is used, so a message like "No fix" is logged as
     * IllegalStateException.
     */
    fun code(error: Throwable): String = error.message
        ?.takeIf { it.matches(Regex("[A-Z][A-Z0-9_]{1,110}")) }
        ?: error::class.java.simpleName

    fun record(context: Context, action: String, error: Throwable? = null) {
        try {
        val safeAction = action.replace(Regex("[^A-Za-z0-9_.:-]"), "_").take(70)
        val safeCode = error?.let { code(it) }
        // Keeps the top six frames as Class.method:line, joined by " | ". With no error this is
        // empty.
        val stack = error?.stackTrace
            ?.take(6)
            ?.joinToString(" | ") { "${it.className}.${it.methodName}:${it.lineNumber}" }
            .orEmpty()
        val body = "$safeAction ${safeCode ?: ""} $stack"
        // Crashes are written synchronously since the process is about to die.
        if (action == "UNCAUGHT") {
            appendDisk(context, body, System.currentTimeMillis())
            return
        }
        append(context, body)
        } catch (_: Exception) {}
    }

    private fun append(context: Context, body: String) {
        // The time is taken at call time rather than when the line is written, so a line that
        // waits in the queue keeps the time of its event.
        val at = System.currentTimeMillis()
        val app = context.applicationContext
        background {
            appendDisk(app, body, at)
        }
    }

    /**
     * Synchronized because this runs both on the writer thread and directly on a crashing thread
     * from record.
     */
    @Synchronized
    private fun appendDisk(context: Context, body: String, at: Long) {
        try {
        val file = File(context.noBackupFilesDir, "diagnostics.log")
        val line = "${at} build=${BuildConfig.VERSION_CODE} $body\n"
        // Rewrites the whole file each time. For example, 95,990 kept characters plus a
        // 20-character line gives 96,010. takeLast then starts the text mid-line, and
        // substringAfter drops that partial line. If the text has no newline, the file is emptied.
        val next = (
            if (file.exists()) {
                file.readText().takeLast(MAX_LOG_CHARS)
            } else {
                ""
            }
            ) + line
        file.writeText(
            if (next.length > MAX_LOG_CHARS) {
                next.takeLast(MAX_LOG_CHARS)
                    .substringAfter('\n', "")
            } else {
                next
            },
        )
        } catch (_: Exception) {}
    }

    fun gps(
        context: Context,
        event: String,
        snapshot: GpsSnapshot,
        waitMs: Long? = snapshot.waitMs,
    ) {
        // Events outside this set are dropped without writing anything.
        val shouldWrite = event in setOf(
            "SUBSCRIBE",
            "FIX_READY",
            "PAUSE",
            "CAPTURE_WAIT",
            "SERVICE_START",
            "FIX_REFINING",
        )
        if (!shouldWrite) return
        // Pause reasons outside the listed set are logged as NONE, so unexpected text is never
        // written as it stands.
        val reason = snapshot.pauseReason?.takeIf {
            it in setOf(
                "BACKGROUND", "CAMERA_CLOSED", "LOCKED", "SCREEN_LOCKED", "DESTROYED",
                "USER_PAUSED", "SERVICE_STOPPED", "SESSION_CHANGED", "SESSION_FINISHED",
            )
        } ?: "NONE"
        append(
            context,
            "GPS_${event} state=${snapshot.state} subscribed=${snapshot.subscribed} " +
                "pause=$reason ageMs=${snapshot.last?.ageMs(snapshot.nowNanos)} " +
                "accuracyM=${snapshot.last?.fix?.accuracyM} waitMs=$waitMs",
        )
    }

    fun capturePosition(
        context: Context,
        value: CapturePositionException,
    ) {
        // A null assessment code is logged as ALLOWED.
        val code = value.assessment.code ?: "ALLOWED"
        val details = value.details().entries.joinToString(" ") { "${it.key}=${it.value}" }
        append(context, "CAPTURE_POSITION $code $details")
    }

    fun fullGnss(context: Context, value: FullGnssTracking.Snapshot) {
        append(
            context,
            "GNSS_FULL result=${value.result} active=${value.active} accepted=${value.accepted} " +
                "reportedFull=${value.reportedFull} events=${value.events} error=${value.error} " +
                "cleanupPending=${value.cleanupPending} " +
                "cleanupAttempts=${value.cleanupAttempts} " +
                "requestedIntervalMs=${SessionGps.requestIntervalMs}",
        )
    }

    fun gpsStream(context: Context, value: Map<String, Any?>) {
        // Keys and values are written as they stand, without the cleaning that gpsLifecycle
        // applies.
        append(context, "GPS_STREAM " + value.entries.joinToString(" ") { "${it.key}=${it.value}" })
    }

    fun gpsRecovery(context: Context, value: Map<String, Any?>) {
        append(
            context,
            "GPS_RECOVERY " + value.entries.joinToString(" ") { "${it.key}=${it.value}" },
        )
    }

    fun gpsLifecycle(
        context: Context,
        event: String,
        values: Map<String, Any?> = emptyMap(),
    ) {
        // Event names are limited to upper case, digits and underscores, at 48 characters. Keys
        // are cut to 40 characters and values to 100, and a null value is written as the text
        // null.
        val safeEvent = event.replace(Regex("[^A-Z0-9_]"), "_").take(48)
        val body = values.entries.joinToString(" ") { entry ->
            val key = entry.key.replace(Regex("[^A-Za-z0-9_]"), "_").take(40)
            val value = entry.value?.toString()
                ?.replace(Regex("[^A-Za-z0-9_.:-]"), "_")
                ?.take(100)
                ?: "null"
            "$key=$value"
        }
        append(
            context,
            "GPS_LIFECYCLE $safeEvent run=$processRun " +
                "elapsedNanos=${SystemClock.elapsedRealtimeNanos()} " +
                body,
        )
    }

    fun resetGpsMetrics() {
        // Queued rather than run inline, so it clears the state only after every sample already
        // queued has been processed.
        background {
            previousFix = null
            anchor = null
            lastSampleNanos = 0L
            window.clear()
        }
    }

    fun firstCapture(context: Context, fix: GeoFix) {
        val app = context.applicationContext
        val at = System.currentTimeMillis()
        background {
            // Only the first fix after a reset becomes the anchor, and later calls do nothing
            // until resetGpsMetrics clears it.
            if (anchor == null) {
                anchor = fix
                appendDisk(app, "GPS_FIRST_CAPTURE accuracyM=${fix.accuracyM}", at)
            }
        }
    }

    fun gpsSample(
        context: Context,
        value: TimedGeoFix,
        now: Long,
        speedMps: Double? = null,
        speedAccuracyMps: Double? = null,
        metadata: Map<String, Any?> = emptyMap(),
    ) {
        val app = context.applicationContext
        val at = System.currentTimeMillis()
        background {
            // Every fix updates previousFix and the window, even when no line is written. So
            // window figures cover all fixes, while deltaM covers only the last step before the
            // written fix.
            val before = previousFix
            previousFix = value
            window.add(value)
            // Write at most one sample line every five seconds.
            if (now - lastSampleNanos < 5_000_000_000L) return@background
            lastSampleNanos = now
            val summary = window.summary()
            val fields = metadata.entries.joinToString(" ") { "${it.key}=${it.value}" }
            appendDisk(
                app,
                "GPS_SAMPLE $fields ageMs=${value.ageMs(now)} " +
                    "accuracyM=${metric(value.fix.accuracyM)} " +
                    "deltaM=${metric(before?.let { distanceM(it.fix, value.fix) })} " +
                    "deltaMs=${before?.let { (value.elapsedNanos - it.elapsedNanos) / 1_000_000L }} " +
                    "firstAnchorDistanceM=${metric(anchor?.let { distanceM(it, value.fix) })} " +
                    "speedMps=${metric(speedMps)} " +
                    "speedAccuracyMps=${metric(speedAccuracyMps)} " +
                    "windowCount=${summary?.count} windowMs=${summary?.durationMs} " +
                    "windowSpanM=${metric(summary?.spanM)} " +
                    "windowTravelM=${metric(summary?.travelM)} " +
                    "windowNetM=${metric(summary?.netM)} " +
                    "maxStepM=${metric(summary?.maxStepM)} " +
                    "minAccuracyM=${metric(summary?.minAccuracyM)} " +
                    "maxAccuracyM=${metric(summary?.maxAccuracyM)} " +
                    "observedHz=${metric(summary?.frequencyHz)} " +
                    "intervalMeanMs=${metric(summary?.intervalMeanMs)} " +
                    "intervalMinMs=${metric(summary?.intervalMinMs)} " +
                    "intervalMaxMs=${metric(summary?.intervalMaxMs)} " +
                    "requestedIntervalMs=${SessionGps.requestIntervalMs}",
                at,
            )
        }
    }

    private fun metric(value: Double?): String {
        // Null, NaN and infinite values print as null. Other values print with two decimals in
        // Locale.US, so 3.14159 becomes 3.14 with a dot on any device.
        if (value == null || !value.isFinite()) return "null"
        return String.format(Locale.US, "%.2f", value)
    }

    fun recordFlutter(context: Context, action: String, detail: String) {
        // Keeps at most eight teldara or flutter Dart locations of the form file.dart:line with an
        // optional column, and drops the rest of the detail.
        val locations = Regex("package:(?:georc|flutter)/[A-Za-z0-9_./]+\\.dart:[0-9]+(?::[0-9]+)?")
            .findAll(detail)
            .take(8)
            .joinToString(" | ") { it.value }
        // The action must start with a letter and be at most 71 letters, digits or underscores.
        // Otherwise it is replaced with FLUTTER_ERROR.
        val safeAction = action.takeIf { it.matches(Regex("[A-Za-z][A-Za-z0-9_]{0,70}")) }
            ?: "FLUTTER_ERROR"
        val safeDetail = locations.ifBlank { "STACK_LOCATION_UNAVAILABLE" }
        append(context, "FLUTTER $safeAction $safeDetail")
    }

    fun report(context: Context): JSONObject = JSONObject()
        .put("version", "${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
        .put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
        .put("android", "${Build.VERSION.RELEASE} / API ${Build.VERSION.SDK_INT}")
        .put("screenshotsAllowed", BuildConfig.TELDARA_TEST_SCREENSHOTS)
        .put(
            "log",
            runCatching {
                // If the log is missing or cannot be read, the report carries an empty log string.
                File(context.noBackupFilesDir, "diagnostics.log").readText()
                    .takeLast(MAX_LOG_CHARS)
            }.getOrDefault(""),
        )
}
