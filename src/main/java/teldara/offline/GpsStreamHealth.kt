/*
 * Counts GPS callbacks, accepted and unique fixes, and rejection reasons, all under the instance
 * lock with nanosecond times. recoveryDue measures silence since the later of the last
 * registration and the last fresh fix. claimRecovery checks and records a recovery in one step and
 * restarts the clock, at most twice per reset.
 */
package teldara.offline

/** Tracks GPS callback health and decides when a stream recovery is due. */
class GpsStreamHealth {
    private var started = 0L; private var registered = 0L; private var lastReceived: Long? = null; private var lastFresh: Long? = null; private var lastStamp: Long? = null
    private var received = 0L; private var accepted = 0L; private var unique = 0L; private var recoveries = 0
    private val rejected = linkedMapOf<String, Long>()

    @Synchronized fun reset(now: Long) { started = now; registered = now; lastReceived = null; lastFresh = null; lastStamp = null; received = 0; accepted = 0; unique = 0; recoveries = 0; rejected.clear() }
    @Synchronized fun subscribed(now: Long) { registered = now }
    @Synchronized fun received(now: Long) { received++; lastReceived = now }
    @Synchronized fun rejected(reason: String) { rejected[reason] = (rejected[reason] ?: 0L) + 1L }

    @Synchronized fun accepted(fix: TimedGeoFix, now: Long) {
        // Every accepted call is counted, but only a strictly newer timestamp counts as unique and
        // can update lastFresh.
        accepted++; if (lastStamp?.let { fix.elapsedNanos <= it } == true) return
        unique++; lastStamp = fix.elapsedNanos; if (fix.fresh(now)) lastFresh = fix.elapsedNanos
    }

    /**
     * Example: registered at 0 with no fresh fix, a recovery is due at 180 s. Once a fresh fix
     * lands at 200 s, the next one is due at 260 s.
     */
    @Synchronized fun recoveryDue(now: Long) = recoveries < MAX_RECOVERIES && now - maxOf(registered, lastFresh ?: started) >= if (lastFresh == null) INITIAL_GRACE_MS * 1_000_000L else SILENCE_MS * 1_000_000L

    /**
     * The counter and the registration time change only when a recovery is due.
     */
    fun claimRecovery(now: Long) = synchronized(this) { recoveryDue(now) && true.also { recoveries++; registered = now } }

    @Synchronized fun snapshot(now: Long) = mapOf(
        "received" to received, "accepted" to accepted, "unique" to unique, "rejected" to rejected.toMap(),
        "lastCallbackAgeMs" to lastReceived?.let { ((now - it) / 1_000_000L).coerceAtLeast(0L) },
        "lastFreshAgeMs" to lastFresh?.let { ((now - it) / 1_000_000L).coerceAtLeast(0L) },
        "recoveries" to recoveries, "recoveryLimit" to MAX_RECOVERIES, "recoveryExhausted" to (recoveries >= MAX_RECOVERIES),
    )

    internal companion object { const val INITIAL_GRACE_MS = 180_000L; const val SILENCE_MS = 60_000L; const val MAX_RECOVERIES = 2 }
}
