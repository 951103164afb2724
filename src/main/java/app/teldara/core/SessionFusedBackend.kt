/*
 * Manages one fused location subscription from Google Play services as a small state machine that
 * runs on the main looper. start registers a callback and later reports either ready or failed.
 * stop marks the subscription unwanted and removes the callback, retrying failed removals. The
 * flags wanted, registering and removing decide which asynchronous completion may act. Identity
 * checks against callback discard completions and results that belong to earlier subscriptions,
 * and every transition passes through event, which logs diagnostics and calls changed.
 */
package app.teldara.core

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.util.concurrent.Executor

class SessionFusedBackend(context: Context, private val changed: () -> Unit = {}) {
    private val app = context.applicationContext
    private val handler = Handler(Looper.getMainLooper())
    // Task listeners are posted to the main thread, the same thread as location results and
    // timeouts, so these unsynchronised fields are only touched from one thread.
    private val executor = Executor { handler.post(it) }
    private val client by lazy { LocationServices.getFusedLocationProviderClient(app) }
    private var callback: LocationCallback? = null
    private var wanted = false
    private var registering = false
    private var removing = false
    var state = "IDLE"
        private set
    // Counts removal attempts for the current subscription; removal stops after the third attempt.
    private var attempts = 0
    private var subscriptionId = 0L
    private var requestAt = 0L
    private var stopAt: Long? = null
    private var removedAt: Long? = null
    private var firstResult = false
    private var discardedAfterStop = 0L
    val busy get() = callback != null
    // True while a callback is still registered even though stop has been requested.
    val cleanupPending get() = busy && !wanted

    fun availability(): Int = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app)

    // Converts a nanosecond difference to milliseconds and clamps negatives to 0;
    // from=1_000_000_000 and to=3_500_000_000 give 2500.
    private fun elapsed(from: Long, to: Long = SystemClock.elapsedRealtimeNanos()) =
        ((to - from) / 1_000_000).coerceAtLeast(0)

    // stopWaitMs runs from the first stop to the removal ack, or up to now while removal is still
    // pending, and is null when stop has not been called.
    fun snapshot(): Map<String, Any?> {
        val stop = stopAt
        return mapOf(
            "state" to state,
            "busy" to busy,
            "cleanupPending" to cleanupPending,
            "cleanupAttempts" to attempts,
            "playServicesCode" to availability(),
            "subscriptionId" to subscriptionId,
            "registering" to registering,
            "removing" to removing,
            "stopWaitMs" to stop?.let { elapsed(it, removedAt ?: SystemClock.elapsedRealtimeNanos()) },
            "discardedAfterStop" to discardedAfterStop
        )
    }

    fun event(name: String, extra: Map<String, Any?> = emptyMap()) {
        Diagnostics.gpsLifecycle(
            app,
            "FUSED_$name",
            mapOf(
                "subscriptionId" to subscriptionId,
                "state" to state,
                "wanted" to wanted,
                "registering" to registering,
                "removing" to removing,
                "attempt" to attempts
            ) + extra
        )
        // changed runs after every logged event so observers can re-read snapshot.
        changed()
    }

    @SuppressLint("MissingPermission")
    fun start(intervalMs: Long, deliver: (Location) -> Unit, ready: () -> Unit, failed: (String) -> Unit) {
        // Refuses to start while the previous callback is still registered, including one stuck in
        // cleanup.
        if (busy) throw IllegalStateException("GPS_CLEANUP_PENDING")
        // failed is called synchronously and no subscription state changes.
        if (availability() != ConnectionResult.SUCCESS) {
            event("UNAVAILABLE", mapOf("playServicesCode" to availability()))
            failed("FUSED_UNAVAILABLE")
            return
        }
        wanted = true
        registering = true
        attempts = 0
        state = "REQUESTING"
        subscriptionId += 1
        requestAt = SystemClock.elapsedRealtimeNanos()
        stopAt = null
        removedAt = null
        firstResult = false
        discardedAfterStop = 0
        val next = object : LocationCallback() {
            override fun onLocationResult(result: LocationResult) {
                // Ignores results for a callback that has since been replaced or removed.
                if (callback !== this) return
                // Results arriving after stop are only counted; the first such batch is logged.
                if (!wanted) {
                    discardedAfterStop += result.locations.size
                    // The counter is reset by start, so it equals the batch size only on the first
                    // discarded batch; batches of 2 then 3 give 2 and 5, which logs once.
                    if (discardedAfterStop == result.locations.size.toLong()) event("RESULT_AFTER_STOP")
                    return
                }
                // Results that arrive before the request is acknowledged are dropped.
                if (state != "ACTIVE") return
                if (!firstResult) {
                    firstResult = true
                    event("FIRST_RESULT", mapOf("waitMs" to elapsed(requestAt)))
                }
                result.locations.forEach(deliver)
            }
        }
        callback = next
        event("REQUEST", mapOf("intervalMs" to intervalMs))
        // If no ack arrives within 30 s while still wanted, the subscription stops and fails.
        // Because registering is still true, stop cannot remove the callback yet; the late ack
        // then sees !wanted and removes it.
        val timeout = Runnable {
            if (callback === next && registering) {
                event("REQUEST_TIMEOUT", mapOf("waitMs" to elapsed(requestAt)))
                if (wanted) {
                    state = "REQUEST_TIMEOUT"
                    stop("REQUEST_TIMEOUT")
                    failed("FUSED_REQUEST_TIMEOUT")
                } else {
                    state = "CLEANUP_PENDING"
                    event("WAITING_REGISTRATION")
                }
            }
        }
        handler.postDelayed(timeout, 30_000)
        try {
            val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, intervalMs)
                .setMinUpdateIntervalMillis(intervalMs)
                .setMinUpdateDistanceMeters(0f)
                .setMaxUpdateDelayMillis(0)
                .setMaxUpdateAgeMillis(0)
                .setWaitForAccurateLocation(false)
                .build()
            // Results are delivered on the main looper, the same thread as everything else here.
            client.requestLocationUpdates(request, next, Looper.getMainLooper())
                .addOnCompleteListener(executor) { result ->
                    if (callback !== next) return@addOnCompleteListener
                    // Cancels the registration timeout now that an outcome has arrived.
                    handler.removeCallbacks(timeout)
                    registering = false
                    event(
                        if (result.isSuccessful) "REQUEST_ACK" else "REQUEST_FAILED",
                        mapOf("waitMs" to elapsed(requestAt), "errorClass" to result.exception?.javaClass?.simpleName)
                    )
                    // remove refuses while registering, so a stop that came during registration is
                    // carried out here.
                    if (!wanted) remove(next)
                    else if (result.isSuccessful) {
                        state = "ACTIVE"
                        event("ACTIVE")
                        ready()
                    } else {
                        // The callback is still set, so this stop logs and attempts removal even
                        // though registration failed.
                        stop("REQUEST_FAILED")
                        failed("FUSED_REQUEST_FAILED")
                    }
                }
        } catch (exception: Exception) {
            // A synchronous throw from building or sending the request goes through the same
            // failure path as a failed task.
            handler.removeCallbacks(timeout)
            registering = false
            event("REQUEST_EXCEPTION", mapOf("errorClass" to exception.javaClass.simpleName))
            Diagnostics.record(app, "FUSED_REQUEST", exception)
            stop("REQUEST_FAILED")
            failed("FUSED_REQUEST_FAILED")
        }
    }

    fun stop(reason: String = "SERVICE_UNSUBSCRIBE") {
        // Only the first stop after start logs STOP_REQUEST; later calls stay silent.
        val shouldLog = wanted
        wanted = false
        val current = callback ?: return
        // Keeps the time of the first stop so stopWaitMs covers all retries.
        if (stopAt == null) stopAt = SystemClock.elapsedRealtimeNanos()
        // Once three attempts are used up, stop only marks cleanup as pending and does not retry.
        state = if (attempts >= 3) "CLEANUP_PENDING" else "STOPPING"
        if (shouldLog) event("STOP_REQUEST", mapOf("reason" to reason))
        if (!registering && !removing && attempts < 3) remove(current)
    }

    // Unregisters the callback, at most three attempts per subscription.
    private fun remove(current: LocationCallback) {
        // Does nothing for another subscription, while registration or a removal is in flight, or
        // once the cap is reached.
        if (callback !== current || registering || removing || attempts >= 3) return
        removing = true
        attempts += 1
        val startedAt = SystemClock.elapsedRealtimeNanos()
        event("REMOVE_REQUEST")
        val timeout = Runnable {
            if (callback === current && removing) {
                state = "CLEANUP_PENDING"
                event("REMOVE_TIMEOUT", mapOf("waitMs" to elapsed(startedAt)))
            }
        }
        // The timeout only marks the state; removing stays true, so no new attempt starts until
        // the completion arrives.
        handler.postDelayed(timeout, 30_000)
        try {
            client.removeLocationUpdates(current).addOnCompleteListener(executor) { result ->
                completeRemove(current, timeout, startedAt, result.isSuccessful, result.exception)
            }
        } catch (exception: Exception) {
            Diagnostics.record(app, "FUSED_UNSUBSCRIBE", exception)
            // A synchronous throw is treated as a failed completion, which schedules a retry.
            completeRemove(current, timeout, startedAt, false, exception)
        }
    }

    private fun completeRemove(
        current: LocationCallback,
        timeout: Runnable,
        startedAt: Long,
        success: Boolean,
        error: Exception?
    ) {
        // Ignores completions for a callback that is no longer current.
        if (callback !== current) return
        handler.removeCallbacks(timeout)
        removing = false
        if (success) {
            // Clearing callback ends busy, which lets the next start proceed.
            callback = null
            state = "IDLE"
            removedAt = SystemClock.elapsedRealtimeNanos()
            event("REMOVE_ACK", mapOf("waitMs" to elapsed(startedAt), "stopWaitMs" to stopAt?.let(::elapsed)))
        } else {
            state = "CLEANUP_PENDING"
            event("REMOVE_FAILED", mapOf("waitMs" to elapsed(startedAt), "errorClass" to error?.javaClass?.simpleName))
            // Retries after 2 s. After failures on attempts 1 and 2 a third attempt runs; a third
            // failure leaves the callback set, so start keeps throwing GPS_CLEANUP_PENDING.
            if (attempts < 3) handler.postDelayed({ remove(current) }, 2_000)
        }
    }
}
