/*
 * Offline capture needs an active device and parent, and a last server check known to be under
 * five days old; an unknown age refuses.
 */
package teldara.offline

data class Lease(val lastServerCheck: ClockSample, val lastSeenWallMs: Long) {
    fun canCapture(now: ClockSample, device: DeviceState, parentActive: Boolean): Boolean =
        device == DeviceState.ACTIVE && parentActive && ageMs(lastServerCheck, now, lastSeenWallMs).let { it != null && it < FIVE_DAYS_MS }

    companion object { const val FIVE_DAYS_MS = 5L * 24 * 60 * 60 * 1000 }
}
