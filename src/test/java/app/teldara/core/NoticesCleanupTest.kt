/*
 * Checks the work-notice list and the cleanup of sent sessions through bridge calls. syncedSession
 * builds the shared starting state: a team profile and one ENTRANCE capture, which needs no GPS.
 * The session is then finished, sent and delivered to the test server by a work run. The helpers
 * turn JSON replies into notices keyed by id or lists of cleanable session ids, so tests compare
 * keys, counts and byte totals as sessions move through sync, retention and deletion. Stopping
 * host.server before a work run makes sync fail.
 */
package app.teldara.core

import app.teldara.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NoticesCleanupTest : AppTest() {
    // ENTRANCE sessions capture without GPS.
    private fun entrance(): String { val id = startSession(streetParams().put("mode", "ENTRANCE").put("address", "Lenina 1").put("entrance", "2")); cameraReady(); return id }
    /**
     * Captures one photo with floor 3 in its frame, which an ENTRANCE capture needs; check throws
     * IllegalStateException if the call is refused.
     */
    private fun shot() = check(host.call("capture", mapOf("frame" to "{\"floor\":3}")).ok)

    /** A finished team session with one photo, delivered and acknowledged by the server. */
    private fun syncedSession(): String {
        team()
        val session = entrance(); shot()
        // runWork performs the queued delivery, so the session is acknowledged before the caller
        // continues.
        host.ok("sessionFinish"); host.ok("sessionSend", "id" to session); host.runWork()
        return session
    }

    /**
     * Maps each workNotices item by its id, so tests can compare the id set and read one notice.
     */
    private fun notices() = json("workNotices").getJSONArray("items").let { items -> (0 until items.length()).associate { items.getJSONObject(it).let { n -> n.getString("id") to n } } }
    private fun error(method: String, vararg arguments: Pair<String, Any?>) = host.call(method, mapOf(*arguments)).message
    /**
     * Ids of the sessions that cleanupSummary lists as cleanable.
     */
    private fun summary() = json("cleanupSummary").getJSONArray("sessions").let { a -> (0 until a.length()).map(a::getString) }

    // The notices of a synchronised session and of a failed sync are listed, read, targeted and hidden.
    @Test fun noticesAreListedReadTargetedAndHidden() {
        val session = syncedSession()
        // With the server stopped, the next work run fails and adds sync_problem next to the
        // session's sync notice.
        host.server.stop()
        host.runWork()
        assertEquals(setOf("sync:$session", "sync_problem"), notices().keys)
        assertEquals("TEAM", json("workNotices").getString("profileKind"))
        assertEquals("QUEUE", notices().getValue("sync_problem").getString("kind"))
        assertEquals(2, json("snapshot").getInt("unreadNotices"))
        assertEquals(session, json("workNoticeTarget", "id" to "sync:$session").getString("sessionId"))
        // workNoticeTarget returns an empty object both for a notice without a session and for an
        // unknown id.
        assertEquals(0, json("workNoticeTarget", "id" to "sync_problem").length())
        assertEquals(0, json("workNoticeTarget", "id" to "no-such-notice").length())
        host.ok("workNoticeRead", "id" to "sync:$session")
        assertTrue(notices().getValue("sync:$session").getBoolean("seen"))
        assertEquals(1, json("snapshot").getInt("unreadNotices"))
        // workNoticeHideRead hides only seen notices, so the unread sync_problem stays listed.
        host.ok("workNoticeHideRead")
        assertEquals(setOf("sync_problem"), notices().keys)
        // Once hidden, the notice no longer leads to its session.
        assertEquals(0, json("workNoticeTarget", "id" to "sync:$session").length())
        host.ok("workNoticeHide", "id" to "sync_problem")
        assertEquals(0, notices().size)
        assertEquals(0, json("snapshot").getInt("unreadNotices"))
    }

    // A sent team session is summarised as cleanable, its retention set, and removed on request.
    @Test fun sentTeamSessionIsCleanedUp() {
        val session = syncedSession()
        // Retention starts at 0 hours, and the sent session is already listed as cleanable.
        assertEquals(0, host.ok("cleanupHours"))
        assertEquals(listOf(session), summary())
        val memory = json("memorySummary")
        assertTrue(memory.getLong("archiveBytes") > 0)
        // All archive bytes belong to the sent session, so every byte is cleanable and none is
        // pending.
        assertEquals(memory.getLong("archiveBytes"), memory.getLong("cleanableBytes"))
        assertEquals(0, memory.getLong("pendingBytes"))
        // 5 is not an allowed retention value and fails the requirement, while 24 is accepted.
        assertEquals("Failed requirement.", error("cleanupSet", "hours" to 5))
        host.ok("cleanupSet", "hours" to 24)
        assertEquals(24, host.ok("cleanupHours"))
        assertEquals(1, json("snapshot").getJSONArray("sessions").length())
        // The call returns the count of removed sessions, 1 here; removal also drops the notice
        // target and the archive bytes.
        assertEquals(1, host.ok("cleanupSentSessions", "ids" to listOf(session)))
        assertEquals(0, json("snapshot").getJSONArray("sessions").length())
        assertEquals(emptyList<String>(), summary())
        assertEquals(0, json("memorySummary").getLong("archiveBytes"))
        assertEquals(0, json("workNoticeTarget", "id" to "sync:$session").length())
    }

    // The cleanup worker removes a sent session once it was completed the retention hours ago.
    @Test fun cleanupWorkerKeepsRetentionHours() {
        val session = syncedSession()
        host.ok("cleanupSet", "hours" to 12)
        host.server.stop()
        // At 12 h minus 1 min the worker keeps the session; one more minute reaches the 12 h
        // retention, and the next run removes it.
        host.advance(12 * 3_600_000L - 60_000)
        host.runWork()
        assertEquals(listOf(session), summary())
        host.advance(60_000)
        host.runWork()
        assertEquals(emptyList<String>(), summary())
        assertEquals(0, json("memorySummary").getLong("archiveBytes"))
    }

    // Solo profiles keep no retention setting; only a completed solo session is deleted, by hand.
    @Test fun soloSessionsAreDeletedByHand() {
        solo()
        // A solo profile refuses any retention setting with TEAM_ONLY.
        assertEquals("TEAM_ONLY", error("cleanupSet", "hours" to 24))
        val session = entrance(); shot()
        // An active session can't be deleted; only after sessionFinish does soloSessionDelete
        // succeed.
        assertEquals("SESSION_UNAVAILABLE", error("soloSessionDelete", "id" to session))
        host.ok("sessionFinish")
        // Finished solo sessions are never cleanable: the summary stays empty, and cleanableBytes
        // is 0 while archiveBytes is not.
        assertEquals(emptyList<String>(), summary())
        val memory = json("memorySummary")
        assertTrue(memory.getLong("archiveBytes") > 0)
        assertEquals(0, memory.getLong("cleanableBytes"))
        host.ok("soloSessionDelete", "id" to session)
        assertEquals(0, json("snapshot").getJSONArray("sessions").length())
        assertEquals(0, json("memorySummary").getLong("archiveBytes"))
    }

    // The old cleanup_hours setting is migrated once (an invalid new value counts as none): an
    // allowed value stays, 1, 3 or 6 h become 12, others 0.
    @Test fun cleanupHoursMigrateFromOldSetting() {
        solo()
        // Each pair is an old value and its expected result: 3 becomes 12, 72 stays, 5 becomes 0.
        // The new key holds 7, which is not allowed, so it counts as none and the old value
        // decides.
        for ((old, migrated) in listOf("3" to 12, "72" to 72, "5" to 0)) {
            // Writes the settings straight into the archive, closed by use, before the bridge
            // reads them.
            LocalArchive(host.context).use { it.setSetting("cleanup_hours", old); it.setSetting("cleanup_session_hours", "7") }
            assertEquals(migrated, host.ok("cleanupHours"))
            LocalArchive(host.context).use {
                // Migration removes the old key and stores the result under the new one.
                assertNull(it.setting("cleanup_hours"))
                assertEquals("$migrated", it.setting("cleanup_session_hours"))
            }
        }
        // The new key now holds a valid 0, so setting the old key to 24 again is not migrated and
        // the result stays 0.
        LocalArchive(host.context).use { it.setSetting("cleanup_hours", "24") }
        assertEquals(0, host.ok("cleanupHours"))
    }
}
