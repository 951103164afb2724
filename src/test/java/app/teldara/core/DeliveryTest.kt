package app.teldara.core

import android.Manifest
import android.app.NotificationManager
import androidx.core.app.NotificationCompat
import androidx.work.WorkManager
import app.teldara.AppTest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DeliveryTest : AppTest() {
    private fun snapshot() = json("snapshot")
    private fun ids(array: JSONArray) = (0 until array.length()).map { array.getJSONObject(it).getString("id") }

    /**
     * A team ENTRANCE session (no GPS, whose state the JVM keeps between tests) with one point holding two photos,
     * captured but not finished.
     */
    private fun capturedSession(): String {
        team()
        val session = startSession(streetParams().put("mode", "ENTRANCE").put("address", "Lenina 1").put("entrance", "2"))
        host.grant(Manifest.permission.CAMERA)
        host.showCamera()
        fun capture(vararg point: Pair<String, Any?>) = JSONObject(host.ok("capture", "frame" to "{\"floor\":1}", *point) as String)
        capture("pointId" to capture().getString("pointId"))
        return session
    }

    private fun finishedSession() = capturedSession().also { host.ok("sessionFinish") }

    // sessionSend queues a finished team session; SyncWorker sends its manifest and photos, takes the READY
    // receipt, reports and notifies that the session is synchronised.
    @Test fun sentSessionIsDeliveredAndSynchronised() {
        val session = capturedSession()
        assertEquals("CLOSE_SESSION_FIRST", host.call("sessionSend", mapOf("id" to session)).message)
        host.ok("sessionFinish")
        val sent = JSONObject(host.ok("sessionSend", "id" to session) as String)
        assertEquals("QUEUED", sent.getString("state"))
        host.runWork()
        val delivery = host.server.deliveries.getValue(sent.getString("commandId"))
        assertEquals(session, delivery.manifest.getString("sessionId"))
        val after = snapshot()
        val photos = ids(after.getJSONArray("photos"))
        assertEquals(2, photos.size)
        assertEquals(photos, delivery.photos.keys.toList())
        for (id in photos) assertArrayEquals(host.ok("photoImage", "id" to id) as ByteArray, delivery.photos[id])
        val synced = after.getJSONArray("sessions").getJSONObject(0)
        assertEquals("READY", synced.getJSONObject("delivery").getString("state"))
        assertEquals(2, synced.getJSONObject("delivery").getJSONObject("server").getJSONObject("receipt").getInt("expectedPhotos"))
        assertTrue(synced.getLong("fullySyncedAt") > 0)
        assertEquals(0, host.server.syncReports.last().getInt("pending"))
        val notification = shadowOf(host.context.getSystemService(NotificationManager::class.java)).getNotification("sync:$session", 0)
        assertEquals("Сессия синхронизирована", notification.extras.getString(NotificationCompat.EXTRA_TEXT))
    }

    // sessionsSendAll queues each finished session once, syncRetry runs the sync, and a purged team point's
    // event is sent and its purge status polled until complete.
    @Test fun sendAllSyncRetryAndPointPurge() {
        val session = finishedSession()
        val all = JSONObject(host.ok("sessionsSendAll", "ids" to listOf(session, session, "missing")) as String)
        assertEquals(listOf(session), all.getJSONArray("sent").let { a -> (0 until a.length()).map(a::getString) })
        assertEquals("CLOSE_SESSION_FIRST", all.getJSONArray("failed").getJSONObject(0).getString("error"))
        val point = snapshot().getJSONArray("points").getJSONObject(0).getString("id")
        assertEquals("WAIT_FOR_SESSION_READY", host.call("pointPurge", mapOf("id" to point, "reason" to "WRONG_PLACE")).message)
        host.ok("syncRetry")
        host.runWork()
        assertEquals(session, JSONObject(host.ok("sessionsSendAll", "ids" to listOf(session)) as String).getJSONArray("skipped").getString(0))
        host.ok("pointPurge", "id" to point, "reason" to "WRONG_PLACE")
        assertEquals("DELETING", snapshot().getJSONArray("photos").getJSONObject(0).getString("state"))
        host.runWork()
        assertEquals(point, host.server.events.values.single().getJSONObject("payload").getString("id"))
        val after = snapshot()
        assertEquals(0, after.getJSONArray("points").length())
        assertEquals(0, after.getJSONArray("photos").length())
        assertTrue("purge:$point" in ids(JSONObject(host.ok("workNotices") as String).getJSONArray("items")))
    }

    // serverProbe times the health check; a SOLO profile may neither force a sync nor send.
    @Test fun serverProbeAndSoloRefusals() {
        solo()
        val probe = json("serverProbe")
        assertEquals("READY", probe.getString("status"))
        assertTrue(probe.getLong("elapsedMs") >= 0)
        assertEquals("ACTION_FAILED", host.call("syncRetry").code)
        assertTrue(WorkManager.getInstance(host.context).getWorkInfosForUniqueWork("teldara-team-sync").get().isEmpty())
        val all = JSONObject(host.ok("sessionsSendAll", "ids" to listOf("any")) as String)
        assertEquals("TEAM_ONLY", all.getJSONArray("failed").getJSONObject(0).getString("error"))
    }

    // acknowledge takes only a receipt for the current attempt with the manifest's photo count, and keeps the first
    // count and its READY state against a late reply without a receipt.
    @Test fun acknowledgeChecksReceipts() {
        val session = finishedSession()
        val attempt = JSONObject(host.ok("sessionSend", "id" to session) as String).getString("commandId")
        fun receipt(id: String = attempt, readyAt: Long = 5, expected: Int = 2) = JSONObject().put("attemptId", id).put("readyAt", readyAt).put("expectedPhotos", expected)
        fun reply(state: String = "READY", receipt: JSONObject? = receipt(), id: String = attempt) = JSONObject().put("attemptId", id).put("sessionId", session).put("state", state).putOpt("receipt", receipt)
        LocalArchive(host.context).use { archive ->
            val delivery = ManualDelivery(archive)
            fun refused(response: JSONObject, target: String = session) = runCatching { delivery.acknowledge(target, response) }.exceptionOrNull()?.message
            assertEquals("DELIVERY_UNAVAILABLE", refused(reply(), "other"))
            assertEquals("STALE_DELIVERY_RESPONSE", refused(reply(id = "old")))
            assertNotNull(refused(reply("DONE")))
            assertEquals("READY_WITHOUT_CONFIRMATION", refused(reply(receipt = null)))
            for (bad in listOf(receipt(id = "old"), receipt(readyAt = 0), receipt(expected = 1))) assertEquals("INVALID_DELIVERY_RECEIPT", refused(reply(receipt = bad)))
            assertEquals("QUEUED", delivery.status(session)!!.getString("state"))
            delivery.acknowledge(session, reply("RECEIVING", null))
            delivery.acknowledge(session, reply())
            delivery.acknowledge(session, reply("RECEIVING", null))
            assertEquals("READY", delivery.status(session)!!.getString("state"))
            assertEquals("INVALID_DELIVERY_RECEIPT", refused(reply(receipt = receipt(expected = 3))))
        }
        val synced = snapshot()
        assertTrue(synced.getJSONArray("sessions").getJSONObject(0).getLong("fullySyncedAt") > 0)
        assertEquals("READY", synced.getJSONArray("photos").getJSONObject(1).getString("state"))
    }

    // A 429 stores its Retry-After: runs before then send nothing, a run after it delivers.
    @Test fun rateLimitDefersSync() {
        host.ok("sessionSend", "id" to finishedSession())
        host.server.limit(2)
        host.runWork()
        assertEquals("HTTP_429_RATE_LIMIT", snapshot().getString("syncError"))
        host.runWork()
        assertTrue(host.server.deliveries.isEmpty())
        host.advance(2_000)
        host.runWork()
        assertEquals(2, host.server.deliveries.values.single().photos.size)
    }

    // A revocation answered during sync marks the profile REVOKED and removes the unacknowledged team session.
    @Test fun revocationDuringSyncCleansUp() {
        host.ok("sessionSend", "id" to finishedSession())
        host.server.revoke(JSONObject(host.ok("profile") as String).getString("device_id"))
        host.runWork()
        val after = snapshot()
        assertEquals("REVOKED", after.getString("profileState"))
        assertEquals(0, after.getJSONArray("sessions").length())
        assertEquals(0, after.getJSONArray("photos").length())
        assertTrue(host.server.deliveries.isEmpty())
    }
}
