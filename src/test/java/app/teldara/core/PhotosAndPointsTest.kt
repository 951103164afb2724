/*
 * Tests photo display, annotation edits, photo deletion, and the purge or cancel of points, all on
 * ENTRANCE sessions, which capture without a fix. shot captures into a new point or into a given
 * one, and parses the reply JSON for photoId and pointId. Edits follow a versioned flow:
 * photoDraft stores items at a version, and photoEditSave burns them into the image and raises the
 * version. A stale version or a second save is refused. Points of a delivered team session pass
 * through a pending purge state that the next work run reports to the server.
 */
package app.teldara.core

import android.graphics.BitmapFactory
import app.teldara.AppTest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PhotosAndPointsTest : AppTest() {
    /**
     * One rectangle annotation in normalised coordinates, from 0.1 to 0.6 of the frame with a 0.03
     * stroke width; every edit in this file drafts it.
     */
    private val draft = JSONObject().put("items", JSONArray().put(JSONObject().put("type", "rect")
        .put("x", 0.1).put("y", 0.1).put("x2", 0.6).put("y2", 0.6).put("width", 0.03))).toString()

    // ENTRANCE sessions capture without GPS.
    private fun entrance(): String { val id = startSession(streetParams().put("mode", "ENTRANCE").put("address", "Lenina 1").put("entrance", "2")); cameraReady(); return id }
    /**
     * A null pointId starts a new point, while a given id adds the photo to that point; a refused
     * capture fails the test with the reply text.
     */
    private fun shot(point: String? = null) =
        JSONObject(host.call("capture", mapOf("pointId" to point, "frame" to "{\"floor\":3}")).also { check(it.ok) { "$it" } }.value as String)

    /**
     * Decodes reply bytes into a bitmap; the !! turns undecodable bytes into a
     * NullPointerException.
     */
    private fun decode(bytes: Any?) = (bytes as ByteArray).let { BitmapFactory.decodeByteArray(it, 0, it.size)!! }
    private fun error(method: String, vararg arguments: Pair<String, Any?>) = host.call(method, mapOf(*arguments)).message
    private fun points() = json("snapshot").getJSONArray("points")

    // A photo is shown, thumbnailed, annotated once at its current version and deleted, and the camera
    // leaves its point.
    @Test fun photosAreShownEditedAndDeleted() {
        solo(); entrance()
        val id = shot().getString("photoId")
        val original = host.ok("photoImage", "id" to id) as ByteArray
        val full = decode(original)
        val thumb = decode(host.ok("thumbnail", "id" to id))
        // The full photo is over 640 px on its long side, while the thumbnail is scaled to exactly
        // 640 px with the aspect ratio kept within 0.01.
        assertTrue(maxOf(full.width, full.height) > 640)
        assertEquals(640, maxOf(thumb.width, thumb.height))
        assertEquals(full.width.toDouble() / full.height, thumb.width.toDouble() / thumb.height, 0.01)
        // A new photo is at version 1, so a draft for version 2 is refused.
        assertEquals("PHOTO_VERSION_CHANGED", error("photoDraft", "id" to id, "draft" to draft, "version" to 2))
        host.ok("photoDraft", "id" to id, "draft" to draft, "version" to 1)
        host.ok("photoEditSave", "id" to id, "version" to 1)
        val edited = host.ok("photoImage", "id" to id) as ByteArray
        // Saving rewrites the image bytes at the same width and raises the version to 2, so
        // version 1 is refused from then on.
        assertFalse(edited.contentEquals(original))
        assertEquals(full.width, decode(edited).width)
        val photo = json("snapshot").getJSONArray("photos").getJSONObject(0)
        assertEquals(2, photo.getInt("version"))
        assertTrue(photo.getBoolean("edited"))
        assertEquals("PHOTO_VERSION_CHANGED", error("photoEditSave", "id" to id, "version" to 1))
        // Deleting the point's only photo removes the point and clears cameraPoint.
        host.ok("photoDelete", "id" to id)
        assertEquals(0, points().length())
        assertEquals("", json("snapshot").getString("cameraPoint"))
        shot()
        // A later capture doesn't bring the deleted photo back.
        assertEquals("LOCAL_PHOTO_MISSING", error("photoImage", "id" to id))
    }

    // An edit needs drafted items and is saved once; deleting one of two photos keeps the point.
    @Test fun editAndDeleteRules() {
        solo(); entrance()
        val first = shot()
        val second = shot(first.getString("pointId"))
        val id = first.getString("photoId")
        // Saving with no drafted items fails with EMPTY_EDIT.
        assertEquals("EMPTY_EDIT", error("photoEditSave", "id" to id, "version" to 1))
        host.ok("photoDraft", "id" to id, "draft" to draft, "version" to 1)
        assertEquals(1, json("snapshot").getJSONArray("photos").getJSONObject(0).getJSONObject("layers").getJSONArray("items").length())
        host.ok("photoEditSave", "id" to id, "version" to 1)
        // After a save, drafts are refused even at the current version 2.
        assertEquals("PHOTO_EDIT_ALREADY_SAVED", error("photoDraft", "id" to id, "draft" to draft, "version" to 2))
        // Deleting the second photo keeps the point, which still holds the first.
        host.ok("photoDelete", "id" to second.getString("photoId"))
        assertEquals(1, points().length())
        // A second delete of the same photo is refused.
        assertEquals("PHOTO_ALREADY_TRANSMITTED", error("photoDelete", "id" to second.getString("photoId")))
    }

    // Points of a delivered team session are purged and cancelled, reported to the server
    // and hidden once it confirms.
    @Test fun deliveredPointsArePurgedAndCancelled() {
        team()
        val session = entrance()
        val a = shot().getString("pointId")
        val b = shot().getString("pointId")
        host.ok("sessionFinish"); host.ok("sessionSend", "id" to session)
        // Until a work run has delivered the session, purge is refused with
        // WAIT_FOR_SESSION_READY.
        assertEquals("WAIT_FOR_SESSION_READY", error("pointPurge", "id" to a, "reason" to "WRONG_PLACE"))
        host.runWork()
        // BAD is not an accepted purge reason.
        assertEquals("Failed requirement.", error("pointPurge", "id" to a, "reason" to "BAD"))
        host.ok("pointPurge", "id" to a, "reason" to "WRONG_PLACE")
        host.ok("pointCancel", "id" to b)
        val shown = points()
        // Before the server is told, both points show as cancelled, with purge PENDING and the
        // floor cleared, and their photos become unavailable.
        for (i in 0..1) shown.getJSONObject(i).let {
            assertTrue(it.getBoolean("cancelled")); assertEquals("PENDING", it.getString("purgeState")); assertTrue(it.isNull("floor"))
        }
        json("snapshot").getJSONArray("photos").let { for (i in 0..1) assertFalse(it.getJSONObject(i).getBoolean("available")) }
        host.runWork()
        // The work run reports both points; the cancel goes out with reason OTHER, and once the
        // server confirms, the points are hidden.
        assertEquals(listOf("WRONG_PLACE", "OTHER"), host.server.events.values.map { it.getJSONObject("payload").getString("reason") })
        assertEquals(setOf(a, b), host.server.purged)
        assertEquals(0, points().length())
        // The purge notice's id is purge: followed by the point id.
        val notice = json("workNotices").getJSONArray("items").let { items -> (0 until items.length()).map(items::getJSONObject).first { it.getString("id") == "purge:$a" } }
        assertEquals("Удалено с телефона и сервера", notice.getString("title"))
    }

    // Points not yet delivered are deleted outright, and the camera leaves them.
    @Test fun undeliveredPointsAreDeleted() {
        solo(); entrance()
        val point = shot().getString("pointId")
        // The capture selects its new point as cameraPoint.
        assertEquals(point, json("snapshot").getString("cameraPoint"))
        assertEquals("POINT_UNAVAILABLE", error("pointCancel", "id" to "nope"))
        // A point that was never delivered is removed outright, with no purge state.
        host.ok("pointCancel", "id" to point)
        val after = json("snapshot")
        assertEquals(0, after.getJSONArray("points").length())
        assertEquals("", after.getString("cameraPoint"))
    }
}
