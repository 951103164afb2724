/*
 * Runs one app-wide GPS session: it starts a foreground location service for a session id, tracks
 * which service instances and platform subscriptions are still alive, and reports when a requested
 * stop has really finished. start checks permission and provider state, gets a ticket from
 * WorkGpsState and launches SessionGpsService. The service reports back through serviceCreated,
 * started, serviceStopped, failed and serviceDestroyed, and the ticket-guarded calls do nothing
 * once work rejects the ticket. Every stop path calls beginShutdown before it tears down the
 * full-GNSS and fused backends, so observeShutdown can compare stopAt with pendingShutdown and log
 * only when the stop state changes. status gathers all of this into one map.
 */
package app.teldara.core

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import teldara.offline.FullGnssTracking
import teldara.offline.GpsSession
import teldara.offline.GpsStreamHealth
import teldara.offline.WorkGpsState

object SessionGps {
    /**
     * Interval for every profile whose name does not start with "1000".
     */
    const val REQUEST_INTERVAL_MS = 300L
    /**
     * Reserved session id for warm-up; preparing compares work.sessionId to it, and start lets a
     * real session promote it.
     */
    private const val PREPARATION = "visible-session-preparation"
    val stream = GpsStreamHealth()
    /**
     * Sliding window of the latest six accuracy values; observed fills it, a session change clears
     * it and stability reads it.
     */
    private val accuracySamples = ArrayDeque<Double>()
    val fixes = GpsSession()
    val work = WorkGpsState()
    /**
     * True from the start of releaseLocation until removeUpdates returns; it stays true if all
     * three removal attempts fail.
     */
    @Volatile var locationCleanupPending = false
        private set
    /**
     * Each created service gets the next number as its id; liveServices holds ids not yet
     * destroyed, and a stop is confirmed only once that set is empty.
     */
    private var serviceSequence = 0L
    private val liveServices = linkedSetOf<Long>()
    /**
     * stopAt holds elapsedRealtimeNanos of the outstanding stop request, or null when none;
     * stopConfirmedAt freezes the reported wait; reportedStopState is the last logged state and
     * suppresses repeats.
     */
    private var stopSequence = 0L
    private var stopReason: String? = null
    private var stopAt: Long? = null
    private var stopConfirmedAt: Long? = null
    private var reportedStopState: String? = null
    /**
     * Must be one of the five names selectTestProfile accepts: the "1000" prefix picks a 1 s
     * interval, a "FULL" suffix requests full GNSS, and only "300_FUSED" uses the fused backend.
     */
    @Volatile var testProfile = "300_FUSED"
        private set
    /**
     * Created lazily by fusedFor and fullGnssFor and never set back to null here.
     */
    private var fused: SessionFusedBackend? = null
    @Volatile private var fullGnss: FullGnssTracking? = null
    /**
     * Keeps a second cleanup runnable from being posted while one is queued.
     */
    private var cleanupScheduled = false
    @Volatile private var sampleMetadata: Map<String, Any?> = emptyMap()
    internal val cleanupHandler = Handler(Looper.getMainLooper())
    /**
     * Clears the flag first so that scheduleFullGnssCleanup can queue the next retry; the loop
     * ends once cleanup is no longer pending or three attempts have been counted.
     */
    private val cleanup = object : Runnable {
        override fun run() {
            cleanupScheduled = false
            fullGnss?.retryStop()
            scheduleFullGnssCleanup()
        }
    }

    @Volatile var serviceRunning = false
        private set
    @Volatile private var error: String? = null
    /**
     * Accuracy limit in metres for READY in status; with 8.0, a usable fix of 9.5 m gives REFINING
     * and one of 6.0 m gives READY.
     */
    @Volatile var thresholdM = 8.0
        private set

    /**
     * Returns the id the service must later pass to serviceDestroyed; a service created while a
     * stop is outstanding makes that stop pending again, which observeShutdown logs.
     */
    fun serviceCreated(context: Context): Long {
        serviceSequence += 1
        liveServices += serviceSequence
        Diagnostics.gpsLifecycle(context, "SERVICE_CREATED", mapOf("serviceId" to serviceSequence))
        observeShutdown(context)
        return serviceSequence
    }

    /**
     * Removing the last live id can complete a pending stop, so observeShutdown may log
     * STOP_CONFIRMED here; an unknown id changes nothing.
     */
    fun serviceDestroyed(context: Context, id: Long) {
        liveServices -= id
        Diagnostics.gpsLifecycle(context, "SERVICE_DESTROYED", mapOf("serviceId" to id))
        observeShutdown(context)
    }

    /**
     * Opens a new stop record; clearing reportedStopState makes the next observeShutdown log even
     * if the state matches the one logged for the previous stop.
     */
    private fun beginShutdown(context: Context, reason: String) {
        stopSequence += 1
        stopReason = reason
        stopAt = SystemClock.elapsedRealtimeNanos()
        stopConfirmedAt = null
        reportedStopState = null
        Diagnostics.gpsLifecycle(context, "STOP_REQUEST", mapOf("stopId" to stopSequence, "reason" to reason))
    }

    // True while any location subscription or service instance is still winding down.
    private fun pendingShutdown(): Boolean =
        locationCleanupPending ||
            fused?.busy == true ||
            fullGnss?.snapshot()?.let { it.active || it.cleanupPending } == true ||
            liveServices.isNotEmpty()

    /**
     * waitMs runs from stopAt to the confirmation time, or to now while still stopping, and is
     * converted from nanos: 2_500_000_000 ns gives 2500 ms; it is null when no stop was requested.
     */
    private fun shutdownSnapshot(): Map<String, Any?> {
        val started = stopAt
        val pending = started != null && pendingShutdown()
        val state = when {
            started == null -> "NOT_REQUESTED"
            pending -> "STOPPING"
            else -> "STOPPED"
        }
        return mapOf(
            "state" to state,
            "stopId" to stopSequence,
            "reason" to stopReason,
            "confirmed" to (started != null && !pending),
            "waitMs" to started?.let {
                ((stopConfirmedAt ?: SystemClock.elapsedRealtimeNanos()) - it).coerceAtLeast(0)
            }?.div(1_000_000),
            "liveServices" to liveServices.size,
        )
    }

    /**
     * Safe to call repeatedly: it does nothing without an outstanding stop, and logs only when the
     * state differs from the last one logged.
     */
    fun observeShutdown(context: Context) {
        if (stopAt == null) return
        val state = if (pendingShutdown()) "STOPPING" else "STOPPED"
        if (state == reportedStopState) return
        stopConfirmedAt = if (state == "STOPPED") SystemClock.elapsedRealtimeNanos() else null
        reportedStopState = state
        Diagnostics.gpsLifecycle(
            context,
            if (state == "STOPPED") "STOP_CONFIRMED" else "STOP_PENDING",
            shutdownSnapshot(),
        )
    }

    /**
     * Tries removeUpdates at once on the calling thread; after a failure it retries through
     * cleanupHandler on the main looper every 2 s, for at most three attempts in all.
     */
    fun releaseLocation(
        context: Context,
        locations: LocationManager,
        listener: LocationListener,
    ) {
        // Set before the first attempt so that getSubscriptionBusy and pendingShutdown report busy
        // while retries are in flight.
        locationCleanupPending = true
        var attempt = 0
        object : Runnable {
            override fun run() {
                attempt += 1
                Diagnostics.gpsLifecycle(
                    context,
                    "PLATFORM_REMOVE_REQUEST",
                    mapOf("attempt" to attempt),
                )
                try {
                    locations.removeUpdates(listener)
                    locationCleanupPending = false
                    Diagnostics.gpsLifecycle(
                        context,
                        "PLATFORM_REMOVE_RETURN",
                        mapOf("attempt" to attempt),
                    )
                    observeShutdown(context)
                } catch (error: Exception) {
                    Diagnostics.record(context, "GPS_UNSUBSCRIBE", error)
                    Diagnostics.gpsLifecycle(
                        context,
                        "PLATFORM_REMOVE_FAILED",
                        mapOf(
                            "attempt" to attempt,
                            "errorClass" to error.javaClass.simpleName,
                        ),
                    )
                    // Failures on attempts 1 and 2 queue another try; a third failure leaves the
                    // flag set.
                    if (attempt < 3) cleanupHandler.postDelayed(this, 2_000L)
                }
            }
        }.run()
    }

    /**
     * For example "1000_FULL" gives 1000 ms and "300_NORMAL" gives 300 ms.
     */
    val requestIntervalMs: Long get() = if (testProfile.startsWith("1000")) 1_000L else REQUEST_INTERVAL_MS
    val useFused: Boolean get() = testProfile == "300_FUSED"

    /**
     * Reuses the cached backend; its callback re-checks shutdown so a fused stop that completes
     * later can confirm the pending stop.
     */
    fun fusedFor(context: Context): SessionFusedBackend =
        fused ?: SessionFusedBackend(context) {
            observeShutdown(context.applicationContext)
        }.also { fused = it }
    fun stopFused(reason: String = "SERVICE_UNSUBSCRIBE") { fused?.stop(reason) }

    /**
     * Gates profile changes; unlike pendingShutdown it counts serviceRunning and work.requested,
     * but not liveServices or an active full-GNSS tracker.
     */
    fun getSubscriptionBusy(): Boolean =
        serviceRunning ||
            work.requested ||
            locationCleanupPending ||
            fused?.busy == true ||
            fullGnss?.snapshot()?.cleanupPending == true

    fun getSampleMetadata(): Map<String, Any?> = sampleMetadata

    fun setSampleMetadata(value: Map<String, Any?>) { sampleMetadata = value }

    val requestFullGnss: Boolean get() = testProfile.endsWith("FULL")

    /**
     * require throws IllegalArgumentException for an unknown name, and check throws
     * IllegalStateException with GPS_PROFILE_REQUIRES_PAUSE while busy; a successful change also
     * clears error.
     */
    fun selectTestProfile(value: String) {
        require(value in setOf("300_FUSED", "300_FULL", "300_NORMAL", "1000_FULL", "1000_NORMAL"))
        check(!getSubscriptionBusy()) { "GPS_PROFILE_REQUIRES_PAUSE" }
        testProfile = value
        error = null
    }

    /**
     * Synchronized so that concurrent first callers share one tracker; each tracker event is
     * logged and then re-checks shutdown.
     */
    @Synchronized fun fullGnssFor(
        context: Context,
        locations: LocationManager,
        handler: Handler,
    ): FullGnssTracking = fullGnss ?: FullGnssTracking(SessionGnssBackend(locations, handler)) { event ->
        Diagnostics.fullGnss(context.applicationContext, event)
        observeShutdown(context.applicationContext)
    }.also { fullGnss = it }

    /**
     * Returns without posting when there is no tracker, no cleanup is pending, three attempts are
     * already counted, or a run is already queued.
     */
    fun scheduleFullGnssCleanup() {
        val current = fullGnss ?: return
        val snapshot = current.snapshot()
        if (!snapshot.cleanupPending || snapshot.cleanupAttempts >= 3 || cleanupScheduled) return
        cleanupScheduled = true
        cleanupHandler.postDelayed(cleanup, 2_000)
    }

    fun stopFullGnss() {
        fullGnss?.stop()
        scheduleFullGnssCleanup()
    }

    val preparing: Boolean get() = work.sessionId == PREPARATION

    fun setThresholdM(value: Double) { thresholdM = value }

    /**
     * Keeps only the latest six values: the seventh value evicts the oldest.
     */
    @Synchronized
    fun observed(accuracy: Double) {
        accuracySamples.addLast(accuracy)
        while (accuracySamples.size > 6) accuracySamples.removeFirst()
    }

    @Synchronized
    private fun stability(): Map<String, Any?> = mapOf(
        "samples" to accuracySamples.size,
        "accuracyMinM" to accuracySamples.minOrNull(),
        "accuracyMaxM" to accuracySamples.maxOrNull(),
    )

    /**
     * A real session already in work wins, so preparation starts only when there is no session or
     * it is already preparing.
     */
    fun prepare(context: Context) {
        if (work.sessionId != null && !preparing) return
        start(context, PREPARATION)
    }

    fun endPreparation(context: Context) {
        if (preparing) finish(context)
    }
    fun getError(): String? = error

    fun permitted(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    /**
     * The fused profile on API 28+ checks the overall location switch; otherwise it checks the GPS
     * provider, and any exception gives false.
     */
    fun enabled(context: Context): Boolean = runCatching {
        val locations = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        if (useFused && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            locations.isLocationEnabled
        } else {
            locations.isProviderEnabled(LocationManager.GPS_PROVIDER)
        }
    }.getOrDefault(false)

    fun start(context: Context, sessionId: String, resumePaused: Boolean = false) {
        // When a real session arrives while the preparation service runs and promote returns true,
        // the running service is taken over: no new ticket and no restart.
        if (sessionId != PREPARATION && serviceRunning &&
            work.promote(PREPARATION, sessionId)) return
        // Read before work.start, which may replace the session id.
        val sameWork = work.sessionId == sessionId
        // A null ticket means work refused the start, so nothing is logged or changed.
        val ticket = work.start(sessionId, resumePaused) ?: return
        // A start made while the previous stop is still winding down is logged before the stop
        // record is cleared.
        if (stopAt != null && pendingShutdown()) {
            Diagnostics.gpsLifecycle(context, "STOP_SUPERSEDED", shutdownSnapshot())
        }
        stopAt = null
        stopConfirmedAt = null
        reportedStopState = null
        stopReason = null
        Diagnostics.gpsLifecycle(
            context,
            "START_REQUEST",
            mapOf(
                "ticket" to ticket,
                "resume" to resumePaused,
                "profile" to testProfile,
            ),
        )
        // Only a different session resets metadata, metrics, fixes and the accuracy window;
        // resuming the same session keeps them.
        if (!sameWork) {
            sampleMetadata = emptyMap()
            Diagnostics.resetGpsMetrics()
            fixes.pause("SESSION_CHANGED", clear = true)
            synchronized(this) { accuracySamples.clear() }
        }
        error = null
        // Permission is checked first, so a missing permission is reported in preference to a
        // disabled provider.
        if (!permitted(context) || !enabled(context)) {
            failed(context, ticket, if (!permitted(context)) "GPS_PERMISSION" else "GPS_DISABLED")
            return
        }
        // If the launch throws, failed runs with the same ticket so work marks it stopped.
        try {
            ContextCompat.startForegroundService(
                context,
                Intent(context, SessionGpsService::class.java).putExtra("ticket", ticket),
            )
        } catch (error: Exception) {
            Diagnostics.record(context, "GPS_SERVICE_START", error)
            failed(context, ticket, "GPS_SERVICE_UNAVAILABLE")
        }
    }

    /**
     * Called by the service with its ticket; a stale ticket returns false and leaves state
     * unchanged.
     */
    fun started(context: Context, ticket: Long): Boolean {
        if (!work.accepts(ticket)) return false
        serviceRunning = true
        error = null
        fixes.resume(SystemClock.elapsedRealtimeNanos())
        Diagnostics.gps(context, "SERVICE_START", fixes.snapshot(SystemClock.elapsedRealtimeNanos()))
        return true
    }

    /**
     * Ignored unless work.stopped accepts the ticket; beginShutdown runs before teardown so that
     * backend callbacks fired during the stop are measured against the new stopAt.
     */
    fun failed(context: Context, ticket: Long, code: String) {
        if (!work.stopped(ticket)) return
        beginShutdown(context, code)
        stopFullGnss()
        stopFused(code)
        serviceRunning = false
        error = code
        fixes.pause("SERVICE_STOPPED")
        context.stopService(Intent(context, SessionGpsService::class.java))
        observeShutdown(context)
    }

    /**
     * Unlike failed, this keeps error, does not call stopService and leaves the confirmation to
     * later observeShutdown calls.
     */
    fun serviceStopped(context: Context, ticket: Long) {
        if (!work.stopped(ticket)) return
        beginShutdown(context, "SERVICE_STOPPED")
        stopFullGnss()
        stopFused("SERVICE_STOPPED")
        serviceRunning = false
        fixes.pause("SERVICE_STOPPED")
        Diagnostics.gps(context, "PAUSE", fixes.snapshot(SystemClock.elapsedRealtimeNanos()))
    }

    /**
     * Not ticket-guarded: every call records a new stop request and stops the service.
     */
    fun pause(context: Context) {
        beginShutdown(context, "USER_PAUSED")
        stopFullGnss()
        stopFused("USER_PAUSED")
        work.pause()
        serviceRunning = false
        error = null
        fixes.pause("USER_PAUSED")
        Diagnostics.gps(context, "PAUSE", fixes.snapshot(SystemClock.elapsedRealtimeNanos()))
        context.stopService(Intent(context, SessionGpsService::class.java))
        observeShutdown(context)
    }

    /**
     * Same teardown as pause, but it also resets GPS metrics and ends the work session rather than
     * pausing it.
     */
    fun finish(context: Context) {
        beginShutdown(context, "SESSION_FINISHED")
        stopFullGnss()
        stopFused("SESSION_FINISHED")
        Diagnostics.resetGpsMetrics()
        work.finish()
        serviceRunning = false
        error = null
        fixes.pause("SESSION_FINISHED")
        Diagnostics.gps(context, "PAUSE", fixes.snapshot(SystemClock.elapsedRealtimeNanos()))
        context.stopService(Intent(context, SessionGpsService::class.java))
        observeShutdown(context)
    }

    /**
     * Refreshes the shutdown state first so the returned shutdown entry and the lifecycle log
     * agree.
     */
    fun status(context: Context): Map<String, Any?> {
        observeShutdown(context)
        val granted = permitted(context)
        val providerEnabled = enabled(context)
        val now = SystemClock.elapsedRealtimeNanos()
        val snapshot = fixes.snapshot(now)
        val fullSnapshot = fullGnss?.snapshot() ?: FullGnssTracking.Snapshot()
        // With the fused profile selected, reading status creates the fused backend if it does not
        // exist yet.
        val backendSnapshot = fused?.snapshot()
            ?: if (useFused) fusedFor(context).snapshot() else emptyMap()
        val fullCleanupPending = fullSnapshot.cleanupPending
        val fusedCleanupPending = fused?.cleanupPending == true
        // Reports cleanup as pending if any of the three release paths is unfinished.
        val locationPending = locationCleanupPending || fusedCleanupPending || fullCleanupPending
        val last = snapshot.last
        // SEARCHING covers a missing permission, a disabled provider, a stopped service or no
        // usable fix; only then is accuracy compared with thresholdM.
        val quality = when {
            !granted || !providerEnabled || !serviceRunning || snapshot.usable == null -> "SEARCHING"
            snapshot.usable!!.fix.accuracyM > thresholdM -> "REFINING"
            else -> "READY"
        }
        return mapOf(
            "state" to when {
                !granted -> "PERMISSION"
                !providerEnabled -> "OFF"
                else -> snapshot.state
            },
            "requestedIntervalMs" to requestIntervalMs,
            "testProfile" to testProfile,
            "fullGnssRequested" to requestFullGnss,
            "profileChangeAllowed" to !getSubscriptionBusy(),
            "requestedSource" to if (useFused) "FUSED" else "GPS_PROVIDER",
            "fused" to backendSnapshot,
            "lastSampleMetadata" to sampleMetadata,
            "locationCleanupPending" to locationPending,
            "shutdown" to shutdownSnapshot(),
            "stream" to stream.snapshot(snapshot.nowNanos),
            "fullGnss" to mapOf(
                "result" to fullSnapshot.result,
                "active" to fullSnapshot.active,
                "accepted" to fullSnapshot.accepted,
                "reportedFull" to fullSnapshot.reportedFull,
                "events" to fullSnapshot.events,
                "error" to fullSnapshot.error,
                "cleanupPending" to fullCleanupPending,
                "cleanupAttempts" to fullSnapshot.cleanupAttempts,
            ),
            "quality" to quality,
            "preparing" to preparing,
            "stability" to stability(),
            "providerEnabled" to providerEnabled,
            "subscribed" to snapshot.subscribed,
            "accuracy" to last?.fix?.accuracyM,
            "ageMs" to last?.ageMs(snapshot.nowNanos),
            "pauseReason" to snapshot.pauseReason,
            "waitMs" to snapshot.waitMs,
            "usable" to (granted && providerEnabled && serviceRunning && snapshot.usable != null),
            "serviceRunning" to serviceRunning,
            "userPaused" to work.userPaused,
            "notificationsEnabled" to NotificationManagerCompat.from(context).areNotificationsEnabled(),
            "error" to error,
        )
    }
}
