/*
 * Access stays granted until locked or until the app stays in the background past the grace
 * period; only the first background time counts.
 */
package teldara.offline

class UnlockWindow(private val graceMs: Long = 3 * 60_000) {
    private var granted = false
    private var leftAt: Long? = null

    @Synchronized fun grant() { granted = true; leftAt = null }
    @Synchronized fun lock() { granted = false; leftAt = null }
    @Synchronized fun background(now: Long) { if (leftAt == null) leftAt = now }

    @Synchronized fun allowed(now: Long): Boolean {
        val left = leftAt
        // A clock earlier than the leave time also locks.
        if (left != null && (now < left || now - left >= graceMs)) lock()
        return granted
    }

    @Synchronized fun resume(now: Long, screenLocked: Boolean): Boolean {
        if (screenLocked) lock()
        return allowed(now).also { leftAt = null }
    }
}
