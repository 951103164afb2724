/*
 * Keeps location updates flowing for one work session, identified by a ticket, as a foreground
 * service, and screens each update before it reaches the shared SessionGps state. onStartCommand
 * checks the ticket, posts the ongoing notification, enters the foreground, then calls reconcile
 * and arms a 3-second watchdog that calls reconcile again and logs stream health. reconcile
 * chooses between the fused backend and the platform GPS provider and rebuilds the subscription
 * when a recovery is claimed. Each registration carries a generation number, and unsubscribe bumps
 * it so that late callbacks from dropped registrations are ignored.
 */
package app.teldara.core

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import app.teldara.teldara.MainActivity
import app.teldara.teldara.R

import teldara.offline.FullGnssTracking
import teldara.offline.GeoFix
import teldara.offline.TimedGeoFix

class SessionGpsService : Service() {
    private lateinit var locations: LocationManager
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Id returned by SessionGps.serviceCreated. It only tags diagnostic events and is handed back
     * to serviceDestroyed.
     */
    private var diagnosticServiceId = 0L
    /**
     * Ticket of the session this instance serves, or -1 before any start command is accepted.
     * Listeners, callbacks and the watchdog all check it against SessionGps.work.accepts.
     */
    private var ticket = -1L
    private var listener: LocationListener? = null
    /**
     * Raised for each new registration and by unsubscribe. A listener keeps the value it was
     * created with and drops every event once the two differ.
     */
    private var subscriptionGeneration = 0L
    /**
     * True only while this instance started the fused backend, so unsubscribe stops only a backend
     * it owns.
     */
    private var ownsFused = false
    /**
     * Elapsed-realtime nanos when the next health log is due. Starting at 0 makes the first
     * watchdog tick log at once.
     */
    private var nextHealthLog = 0L
    private lateinit var fullGnss: FullGnssTracking

    /**
     * Stops the service as soon as its ticket is no longer accepted. The ticket is checked again
     * before rescheduling because reconcile can fail the session during this tick.
     */
    private val watchdog = object : Runnable {
        override fun run() {
            if (!SessionGps.work.accepts(ticket)) {
                stopSelf(); return
            }
            reconcile()
            val now = SystemClock.elapsedRealtimeNanos()
            if (now >= nextHealthLog) {
                Diagnostics.gpsStream(this@SessionGpsService, SessionGps.stream.snapshot(now))
                // 15_000_000_000 ns is 15 s, so at most every fifth 3-second tick writes a health
                // snapshot.
                nextHealthLog = now + 15_000_000_000L
            }
            if (SessionGps.work.accepts(ticket)) handler.postDelayed(this, 3_000L)
        }
    }

    /**
     * Each listener is bound to the ticket and generation current when it was made, so a replaced
     * or stale registration cannot write fixes.
     */
    private fun newListener(currentTicket: Long, generation: Long) = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            val now = SystemClock.elapsedRealtimeNanos()
            if (!SessionGps.work.accepts(currentTicket) || generation != subscriptionGeneration) return
            SessionGps.stream.received(now)
            // GeoFix needs an accuracy value, so an update without one is rejected before any fix
            // is built.
            if (!location.hasAccuracy()) { SessionGps.stream.rejected("NO_ACCURACY"); return }
            // The snapshot is taken before accept, so the ordering check and the readiness logging
            // below compare against the earlier state.
            val before = SessionGps.fixes.snapshot(now)
            // A constructor that throws on values it rejects becomes null here and is counted as
            // INVALID_VALUES.
            val fix = runCatching {
                TimedGeoFix(
                    GeoFix(location.latitude, location.longitude, location.accuracy.toDouble()),
                    location.elapsedRealtimeNanos,
                )
            }.getOrNull()
            if (fix == null) { SessionGps.stream.rejected("INVALID_VALUES"); return }
            // A null age means the fix time can't be placed relative to now.
            if (fix.ageMs(now) == null) { SessionGps.stream.rejected("INVALID_TIME"); return }
            before.last?.let { previous ->
                // Reject only strictly older samples; equal timestamps pass.
                if (previous.elapsedNanos > fix.elapsedNanos) { SessionGps.stream.rejected("OLDER_TIME"); return }
            }
            // The fix store can still refuse, for example when it is not active, and that case is
            // counted as INACTIVE.
            val accepted = SessionGps.fixes.accept(fix, now)
            if (!accepted) { SessionGps.stream.rejected("INACTIVE"); return }
            SessionGps.stream.accepted(fix, now)
            SessionGps.observed(fix.fix.accuracyM)
            // Provider names outside the four known ones are recorded as "other", so the metadata
            // holds a fixed set of values.
            val safeProvider = location.provider
                ?.takeIf { it in setOf("gps", "fused", "network", "passive") }
                ?: "other"
            // isMock exists from API 31. Older versions use the deprecated flag.
            val mock = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) location.isMock else @Suppress("DEPRECATION") location.isFromMockProvider
            val meta = mapOf(
                "source" to if (SessionGps.useFused) "FUSED" else "GPS_PROVIDER",
                "provider" to safeProvider,
                "mock" to mock,
                "fixElapsedNanos" to fix.elapsedNanos,
                "receivedElapsedNanos" to now,
                "fixTimeUtcMs" to location.time,
            )
            SessionGps.setSampleMetadata(meta)
            Diagnostics.gpsSample(
                this@SessionGpsService, fix, now,
                if (location.hasSpeed()) location.speed.toDouble() else null,
                if (location.hasSpeedAccuracy()) location.speedAccuracyMetersPerSecond.toDouble() else null,
                meta,
            )
            // The first fresh fix logs FIX_READY or FIX_REFINING, with the wait time. Later,
            // crossing into the threshold logs FIX_READY. Example with thresholdM 10: if the
            // earlier usable fix was 25 m and this one is 8 m, FIX_READY is logged. If this one is
            // 12 m, nothing is logged.
            if (before.usable == null && fix.fresh(now)) {
                Diagnostics.gps(
                    this@SessionGpsService, if (fix.fix.accuracyM <= SessionGps.thresholdM) "FIX_READY" else "FIX_REFINING",
                    SessionGps.fixes.snapshot(now), before.waitMs,
                )
            } else if (before.usable?.fix?.accuracyM?.let { it > SessionGps.thresholdM } == true &&
                fix.fix.accuracyM <= SessionGps.thresholdM
            ) {
                Diagnostics.gps(this@SessionGpsService, "FIX_READY", SessionGps.fixes.snapshot(now))
            }
        }

        override fun onProviderEnabled(provider: String) {
            if (!SessionGps.work.accepts(currentTicket) || generation != subscriptionGeneration) return
            // Re-enabling the provider lets reconcile subscribe again.
            reconcile()
        }

        override fun onProviderDisabled(provider: String) {
            if (!SessionGps.work.accepts(currentTicket) || generation != subscriptionGeneration) return
            // Without a provider, the stored fixes are invalidated so stale positions are not
            // treated as usable.
            unsubscribe(); SessionGps.fixes.invalidate()
        }

        @Deprecated("Required on Android 8–10")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) = Unit
    }

    override fun onCreate() {
        super.onCreate()
        diagnosticServiceId = SessionGps.serviceCreated(this)
        // locations must be set before fullGnssFor, which receives it.
        locations = applicationContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        fullGnss = SessionGps.fullGnssFor(applicationContext, locations, handler)
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // A low-importance channel with sound and vibration turned off keeps the ongoing
        // notification quiet.
        manager.createNotificationChannel(
            NotificationChannel(
                CHANNEL,
                "GPS рабочей сессии",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Получение координат во время сессии TeldaRa"
                setSound(null, null)
                enableVibration(false)
            },
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Diagnostics.gpsLifecycle(this, "SERVICE_COMMAND", mapOf(
            "serviceId" to diagnosticServiceId,
            "ticket" to intent?.getLongExtra("ticket", -1L),
            "pauseAction" to (intent?.action == ACTION_PAUSE),
        ))
        if (intent?.action == ACTION_PAUSE) {
            // A pause only acts when its ticket matches this instance's ticket. If no ticket was
            // ever taken, the service simply stops.
            if (intent.getLongExtra("ticket", -1L) == ticket) SessionGps.pause(this)
            if (ticket == -1L) stopSelf()
            return START_NOT_STICKY
        }
        val startedTicket = intent?.getLongExtra("ticket", -1L) ?: -1L
        // A start command with an unaccepted ticket is ignored. The service stops only if its own
        // ticket has lapsed too, so a stale intent can't end a running session.
        if (!SessionGps.work.accepts(startedTicket)) {
            if (!SessionGps.work.accepts(ticket)) stopSelf()
            return START_NOT_STICKY
        }
        if (ticket != startedTicket) {
            // Switching sessions drops the old registrations and resets the stream counters before
            // the new ticket is stored.
            unsubscribe()
            SessionGps.stream.reset(SystemClock.elapsedRealtimeNanos())
        }
        ticket = startedTicket
        try {
            // Request codes 310 and 311 keep the two PendingIntents distinct. FLAG_UPDATE_CURRENT
            // refreshes the ticket extra on the pause intent.
            val openApp = PendingIntent.getActivity(
                this,
                310,
                Intent(this, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val pause = PendingIntent.getService(
                this,
                311,
                Intent(this, SessionGpsService::class.java)
                    .setAction(ACTION_PAUSE)
                    .putExtra("ticket", ticket),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            val notification = NotificationCompat.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.ic_gps_notification)
                .setContentTitle("TeldaRa · GPS активен")
                .setContentText("Координаты обновляются для съёмки")
                .setContentIntent(openApp)
                .setOngoing(true).setOnlyAlertOnce(true).setSilent(true)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setPriority(NotificationCompat.PRIORITY_LOW)
                .addAction(0, "Пауза GPS", pause).build()
            // The location foreground type is passed only on API 29 and later. Earlier versions
            // pass 0.
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                notification,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
                } else {
                    0
                },
            )
            // SessionGps.started may refuse the ticket, and in that case the service stops without
            // subscribing.
            if (!SessionGps.started(this, ticket)) {
                stopSelf(); return START_NOT_STICKY
            }
            reconcile()
            // The watchdog is removed before it is posted, so repeated start commands leave
            // exactly one scheduled watchdog.
            handler.removeCallbacks(watchdog)
            handler.postDelayed(watchdog, 3_000L)
        } catch (failure: Exception) {
            Diagnostics.record(this, "GPS_SERVICE_START", failure)
            // Any failure while starting in the foreground ends the session as
            // GPS_SERVICE_UNAVAILABLE.
            SessionGps.failed(this, ticket, "GPS_SERVICE_UNAVAILABLE"); stopSelf()
        }
        return START_NOT_STICKY
    }

    /**
     * Checks, in order, ticket, permission and provider enabled state before subscribing. A
     * missing permission ends the session, while a disabled provider only drops the subscription
     * until a later pass.
     */
    private fun reconcile() {
        if (!SessionGps.work.accepts(ticket)) return
        if (!SessionGps.permitted(this)) {
            unsubscribe(); SessionGps.fixes.invalidate()
            SessionGps.failed(this, ticket, "GPS_PERMISSION"); stopSelf(); return
        }
        if (!SessionGps.enabled(this)) {
            unsubscribe(); SessionGps.fixes.invalidate(); return
        }
        val now = SystemClock.elapsedRealtimeNanos()
        // While subscribed, reconcile restarts full GNSS when requested and then returns, unless
        // claimRecovery succeeds. In that case it logs the recovery and falls through to subscribe
        // again.
        if (SessionGps.fixes.snapshot(now).subscribed) {
            // Once a recovery is claimed, drop the current registrations so a new one is created below.
            if (SessionGps.requestFullGnss) { fullGnss.start(); SessionGps.scheduleFullGnssCleanup() }
            if (!SessionGps.stream.claimRecovery(now)) return
            Diagnostics.gpsRecovery(this, SessionGps.stream.snapshot(now))
            unsubscribe()
        }
        // No new subscription is made while an earlier location cleanup is still pending, and the
        // next watchdog tick retries.
        if (SessionGps.locationCleanupPending) return
        if (SessionGps.useFused) {
            val backend = SessionGps.fusedFor(this)
            if (backend.busy) return
            // stopFullGnss can itself start a cleanup, so the pending check runs both before and
            // after it.
            if (fullGnss.snapshot().cleanupPending) return
            SessionGps.stopFullGnss()
            if (fullGnss.snapshot().cleanupPending) return
            // The ticket and generation are captured locally so the backend callbacks can tell
            // whether this registration is still the current one.
            val currentTicket = ticket
            val generation = subscriptionGeneration + 1
            subscriptionGeneration = generation
            val currentListener = newListener(currentTicket, generation)
            ownsFused = true
            backend.start(
                SessionGps.requestIntervalMs, currentListener::onLocationChanged,
                {
                    if (SessionGps.work.accepts(currentTicket) && generation == subscriptionGeneration) {
                        SessionGps.fixes.setSubscribed(true)
                        SessionGps.stream.subscribed(SystemClock.elapsedRealtimeNanos())
                        Diagnostics.gps(this, "SUBSCRIBE", SessionGps.fixes.snapshot(SystemClock.elapsedRealtimeNanos()))
                    } else {
                        // A registration confirmed after it was superseded is stopped at once
                        // instead of being marked subscribed.
                        backend.stop()
                    }
                },
                { reason ->
                    if (SessionGps.work.accepts(currentTicket) && generation == subscriptionGeneration) {
                        SessionGps.failed(this, currentTicket, reason)
                        stopSelf()
                    }
                },
            )
            return
        }
        val fused = SessionGps.fusedFor(this)
        // The platform request also waits while the fused backend is busy.
        if (fused.busy) return
        try {
            subscriptionGeneration += 1
            val currentListener = newListener(ticket, subscriptionGeneration)
            listener = currentListener
            Diagnostics.gpsLifecycle(this, "PLATFORM_REQUEST", mapOf(
                "serviceId" to diagnosticServiceId,
                "generation" to subscriptionGeneration,
                "intervalMs" to SessionGps.requestIntervalMs,
            ))
            // A minimum distance of 0 means updates are paced by time only. They are delivered on
            // the main looper, the same thread as the handler.
            locations.requestLocationUpdates(
                LocationManager.GPS_PROVIDER, SessionGps.requestIntervalMs, 0f, currentListener,
                Looper.getMainLooper(),
            )
            Diagnostics.gpsLifecycle(this, "PLATFORM_REQUEST_RETURN", mapOf(
                "serviceId" to diagnosticServiceId,
                "generation" to subscriptionGeneration,
            ))
            SessionGps.fixes.setSubscribed(true)
            SessionGps.stream.subscribed(now)
            // Full GNSS tracking follows requestFullGnss on every platform subscription.
            if (SessionGps.requestFullGnss) {
                fullGnss.start(); SessionGps.scheduleFullGnssCleanup()
            } else SessionGps.stopFullGnss()
            Diagnostics.gps(this, "SUBSCRIBE", SessionGps.fixes.snapshot(SystemClock.elapsedRealtimeNanos()))
        } catch (failure: Exception) {
            Diagnostics.record(this, "GPS_REQUEST", failure)
            // A failed platform request ends the session as LOCATION_UNAVAILABLE.
            SessionGps.failed(this, ticket, "LOCATION_UNAVAILABLE"); stopSelf()
        }
    }

    private fun unsubscribe() {
        // Bump the generation first so callbacks from old registrations are ignored.
        subscriptionGeneration += 1
        if (ownsFused) {
            SessionGps.stopFused()
            ownsFused = false
        }
        SessionGps.stopFullGnss()
        // The platform listener is handed to SessionGps.releaseLocation for removal, and the
        // listener field is then cleared.
        listener?.let { SessionGps.releaseLocation(applicationContext, locations, it) }
        listener = null
        SessionGps.fixes.setSubscribed(false)
    }

    override fun onDestroy() {
        // The watchdog is cancelled before unsubscribing, so no tick can subscribe again during
        // teardown.
        handler.removeCallbacks(watchdog)
        unsubscribe()
        SessionGps.serviceStopped(this, ticket)
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        SessionGps.serviceDestroyed(this, diagnosticServiceId)
        super.onDestroy()
    }

    /**
     * The service is started only, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "teldara_work_gps"
        private const val NOTIFICATION_ID = 310
        private const val ACTION_PAUSE = "app.teldara.PAUSE_WORK_GPS"
    }
}
