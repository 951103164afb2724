/*
 * Immutable copy of session state whose derived properties judge freshness against the captured
 * nowNanos.
 */
package teldara.offline

/** Immutable snapshot of the GPS session state. */
data class GpsSnapshot(
    val active: Boolean,
    val subscribed: Boolean,
    val last: TimedGeoFix?,
    val pauseReason: String?,
    val waitMs: Long?,
    val nowNanos: Long,
) {
    val usable: TimedGeoFix? get() = last?.takeIf { active && it.fresh(nowNanos) }
    val state: String get() = when {
        // Paused takes priority over fix state, so usable is also null while paused, even when the
        // fix is fresh.
        !active -> "PAUSED"
        last == null -> "SEARCHING"
        !last.fresh(nowNanos) -> "STALE"
        else -> "FIX"
    }
}
