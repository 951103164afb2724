/*
 * Tracks one GPS request per session and issues generation tickets; any pause, finish, session
 * change or stop bumps the generation, so older tickets are no longer accepted.
 */
package teldara.offline

class WorkGpsState {
    private var generation = 0L
    @Volatile var sessionId: String? = null
        private set
    @Volatile var requested = false
        private set
    @Volatile var userPaused = false
        private set

    @Synchronized
    fun start(session: String, resumePaused: Boolean): Long? {
        require(session.isNotBlank())
        if (sessionId != session) {
            sessionId = session
            requested = false
            userPaused = false
            generation++
        }
        // A user pause survives a plain restart; only resumePaused lifts it, and a live request is
        // never duplicated.
        if (userPaused && !resumePaused) return null
        if (requested) return null
        userPaused = false
        requested = true
        generation++
        return generation
    }

    @Synchronized
    fun accepts(ticket: Long): Boolean = requested && !userPaused && ticket == generation

    @Synchronized
    fun promote(from: String, to: String): Boolean {
        if (sessionId != from || !requested || userPaused) return false
        require(to.isNotBlank())
        // Renaming keeps the generation, so tickets issued under the old id stay valid.
        sessionId = to
        return true
    }

    @Synchronized
    fun pause() {
        requested = false
        userPaused = true
        generation++
    }

    @Synchronized
    fun finish() {
        sessionId = null
        requested = false
        userPaused = false
        generation++
    }

    fun stopped(ticket: Long): Boolean = synchronized(this) {
        // Only the current ticket may stop the request; the nested lock is reentrant.
        accepts(ticket).also {
            if (it) { requested = false; generation++ }
        }
    }
}
