/*
 * Tracks one request for full GNSS measurements through a backend and publishes each state change
 * as an immutable Snapshot. start registers at most once per stop, and tags callbacks with a
 * generation so stale ones are dropped. Stops and failed starts unregister, and a failed
 * unregister stays pending for retryStop.
 */
package teldara.offline

class FullGnssTracking(
    private val backend: Backend,
    private val changed: (Snapshot) -> Unit = {},
) {
    interface Backend {
        val supported: Boolean

        fun register(observed: (Boolean?) -> Unit): Boolean

        fun unregister()
    }

    data class Snapshot(
        val result: String = "NOT_REQUESTED",
        val active: Boolean = false,
        val accepted: Boolean = false,
        val reportedFull: Boolean? = null,
        val events: Long = 0,
        val error: String? = null,
        val cleanupPending: Boolean = false,
        val cleanupAttempts: Int = 0,
    )

    private var attempted = false
    private var generation = 0L
    private var value = Snapshot()

    @Synchronized
    fun snapshot(): Snapshot = value

    @Synchronized
    fun start() {
        // Only one start is allowed per stop, and no new registration is made while an unregister
        // is still pending.
        if (attempted || value.cleanupPending) return
        attempted = true
        // The callback below compares against this value, so any later increment silences it.
        val ownedGeneration = ++generation
        value = Snapshot(result = if (backend.supported) "REQUESTING" else "UNSUPPORTED")
        if (!backend.supported) {
            notifyChange()
            return
        }
        try {
            val accepted = backend.register { full ->
                observed(ownedGeneration, full)
            }
            value = value.copy(
                result = if (accepted) "ACCEPTED" else "REJECTED",
                active = accepted,
                accepted = accepted,
            )
            if (!accepted) {
                // Bumping the generation before unregistering drops any callback the rejected
                // registration still delivers.
                generation++
                cleanup()
            }
        } catch (error: Exception) {
            generation++
            value = Snapshot(result = "ERROR", error = error::class.java.simpleName)
            cleanup()
        }
        notifyChange()
    }

    // Callbacks from an earlier registration carry an outdated generation and are ignored.
    @Synchronized
    private fun observed(ownedGeneration: Long, full: Boolean?) {
        if (!attempted || ownedGeneration != generation) return
        // Notifies on the first event and then only when the reported value changes; repeated
        // equal reports just raise the count.
        val changedState = value.events == 0L || value.reportedFull != full
        value = value.copy(reportedFull = full, events = value.events + 1)
        if (changedState) notifyChange()
    }

    @Synchronized
    fun stop() {
        if (!attempted) return
        attempted = false
        generation++
        if (value.active || value.cleanupPending) cleanup()
        notifyChange()
    }

    @Synchronized
    fun retryStop() {
        if (value.cleanupPending && value.cleanupAttempts < MAX_CLEANUP_ATTEMPTS) {
            cleanup()
            notifyChange()
        }
    }

    private fun cleanup() {
        // The counter also grows on success, so unregister is tried at most three times in all,
        // for example failure, failure, failure ends in STOP_FAILED.
        if (value.cleanupAttempts >= MAX_CLEANUP_ATTEMPTS) return
        val attempts = value.cleanupAttempts + 1
        try {
            backend.unregister()
            value = value.copy(
                result = if (value.cleanupPending || !attempted) "STOPPED" else value.result,
                active = false,
                cleanupPending = false,
                error = if (value.cleanupPending) null else value.error,
                cleanupAttempts = attempts,
            )
        } catch (error: Exception) {
            value = value.copy(
                result = if (attempts >= MAX_CLEANUP_ATTEMPTS) "STOP_FAILED" else "STOP_PENDING",
                active = true,
                cleanupPending = true,
                error = error::class.java.simpleName,
                cleanupAttempts = attempts,
            )
        }
    }

    private fun notifyChange() {
        // Listener exceptions are swallowed so they cannot abort the synchronized state update.
        runCatching { changed(value) }
    }

    private companion object {
        const val MAX_CLEANUP_ATTEMPTS = 3
    }
}
