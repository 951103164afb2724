/*
 * Holds one GPS session's active and subscription flags, its start time and its newest accepted
 * fix, all under the instance lock. resume and pause switch the session on and off. accept stores
 * fixes only while the session is active, and snapshot packages the state together with a wait
 * time.
 */
package teldara.offline

/** Thread-safe holder of the GPS session state and its latest fix. */
class GpsSession {
    private var active = false
    private var subscribed = false
    private var last: TimedGeoFix? = null
    private var startedNanos: Long? = null
    private var pauseReason: String? = "CAMERA_CLOSED"

    @Synchronized
    fun resume(nowNanos: Long) {
        // Repeated resume calls keep the original start time.
        if (!active) startedNanos = nowNanos
        active = true
        pauseReason = null
    }

    @Synchronized
    fun pause(reason: String, clear: Boolean = false) {
        active = false
        subscribed = false
        pauseReason = reason
        startedNanos = null
        if (clear) last = null
    }

    @Synchronized fun invalidate() {
        last = null
        subscribed = false
    }

    @Synchronized fun setSubscribed(value: Boolean) {
        // Subscription cannot be turned on while the session is paused.
        subscribed = active && value
    }

    /** Stores only timestamped fixes that are not older than the retained value. */
    fun accept(value: TimedGeoFix, nowNanos: Long): Boolean = synchronized(this) {
        if (!active || value.ageMs(nowNanos) == null) return false
        // A fix with the same timestamp replaces the retained one; only strictly older fixes are
        // refused.
        if (last?.let { value.elapsedNanos < it.elapsedNanos } == true) return false
        last = value
        true
    }

    @Synchronized fun snapshot(nowNanos: Long): GpsSnapshot {
        val usable = last.takeIf { it?.fresh(nowNanos) == true }
        // Waiting starts at session start or 15 s after the last fix, whichever is later.
        val firstWaitNanos = if (usable != null) null
            else maxOf(startedNanos ?: nowNanos, last?.let { it.elapsedNanos + 15_000_000_000L } ?: 0L)
        // Example: start at 10 s, a stale fix at 20 s and now at 40 s give a wait start of 35 s
        // and waitMs 5000. A paused session reports null.
        return GpsSnapshot(active, subscribed, last, pauseReason, if (active && firstWaitNanos != null) ((nowNanos - firstWaitNanos) / 1_000_000L).coerceAtLeast(0L) else null, nowNanos)
    }
}
