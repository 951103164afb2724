/*
 * A non-positive timestamp means no age; fresh means at most 15 seconds old, and ages truncate to
 * milliseconds.
 */
package teldara.offline

data class TimedGeoFix(val fix: GeoFix, val elapsedNanos: Long) {
    fun ageMs(nowNanos: Long): Long? = (nowNanos - elapsedNanos).takeIf { elapsedNanos > 0 && it >= 0 }?.let { it / 1_000_000 }
    fun fresh(nowNanos: Long): Boolean = elapsedNanos > 0 && nowNanos - elapsedNanos in 0L..15_000_000_000L
}
