/*
 * Tests session start, the camera screen and capture through bridge calls, with a simulated camera
 * and location. Sessions start from streetParams with changes put over them. Captures use
 * captureAt, or at, which first moves the clock 1 000 ms so that a new fix can arrive. The capture
 * reply is a JSON string with photoId, pointId, frame and image, which shot parses; snapshot,
 * photoImage and cameraControls then read the results back. Call order matters: the camera must be
 * shown with permission before a capture, and point rules compare each capture with earlier ones.
 */
package app.teldara.teldara

import android.Manifest
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import androidx.camera.view.PreviewView
import app.teldara.AppTest
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SessionCameraCaptureTest : AppTest() {
    // A later fix reaches the app only after the provider's update interval.
    private fun at(latitude: Double, longitude: Double, vararg arguments: Pair<String, Any?>) = host.advance(1_000).let { captureAt(latitude, longitude, *arguments) }
    private fun shot(reply: Any?) = JSONObject(reply as String)
    private fun controls() = host.ok("cameraControls") as Map<*, *>
    /**
     * Depth-first search of the view tree that returns the first PreviewView, or null.
     */
    private fun find(view: View): PreviewView? = view as? PreviewView ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { find(group.getChildAt(it)) } }

    // A session starts with normalised params, shows in the snapshot, is remembered for the next form and finishes.
    @Test fun sessionStartSnapshotFinish() {
        solo()
        assertNull(host.ok("previousSession"))
        // The spaces around the city are trimmed in the stored params.
        val id = startSession(streetParams().put("city", " Kazan "))
        val active = json("snapshot").getJSONObject("active")
        assertEquals(id, active.getString("id"))
        val params = active.getJSONObject("params")
        assertEquals("Kazan", params.getString("city"))
        // Unset params take these values: CATALOG address source, an 8.0 m GPS threshold and a BL
        // photo layout.
        assertEquals("CATALOG", params.getString("addressSource"))
        assertEquals(8.0, params.getDouble("gpsThreshold"), 0.0)
        assertEquals("BL", params.getJSONObject("photoLayout").getString("position"))
        // A second start is refused while a session is active.
        assertEquals("SESSION_ALREADY_ACTIVE", host.call("sessionStart", mapOf("params" to streetParams().toString())).message)
        assertEquals("Kazan", JSONObject(host.ok("previousSession") as String).getString("city"))
        host.ok("sessionFinish")
        assertTrue(json("snapshot").isNull("active"))
    }

    // startSession's rules: each bad parameter set is refused, each allowed boundary starts; the capture lease ends after 5 days.
    @Test fun sessionParameterRules() {
        solo()
        // Puts each change over streetParams; a null value removes the key, as JSONObject.put
        // does.
        fun start(vararg changes: Pair<String, Any?>) =
            host.call("sessionStart", mapOf("params" to changes.fold(streetParams()) { p, (k, v) -> p.put(k, v) }.toString()))
        // FREEFORM address with city and refinement removed, the base of the freeform cases.
        val freeform = arrayOf("addressSource" to "FREEFORM", "city" to null, "refinement" to null)
        // Every set here fails a requirement. maxPhotos 0 and 4 fail while 3 passes below, and
        // weight 0 and 1e9+1 fail while 1e9 passes. A locationComment is refused with the catalog
        // address but accepted with a freeform one.
        listOf(
            arrayOf("maxPhotos" to 0), arrayOf("maxPhotos" to 4), arrayOf("material" to " "), arrayOf("refinement" to null),
            arrayOf("refinement" to null, "refinementOmission" to "NOT_FOUND"),
            arrayOf("refinement" to null, "refinementOmission" to "OTHER", "cityId" to "c1"),
            arrayOf("locationComment" to "gate"), arrayOf("addressSource" to "FREEFORM"),
            arrayOf(*freeform, "cityId" to "c1"), arrayOf(*freeform, "mode" to "ENTRANCE", "address" to "A", "entrance" to "1"),
            arrayOf("weight" to 0), arrayOf("weight" to 1e9 + 1), arrayOf("mode" to "ENTRANCE", "address" to "Lenina 1", "entrance" to " "),
            arrayOf("crosshair" to 4),
        ).forEach { assertEquals(it.contentToString(), "Failed requirement.", start(*it).message) }
        // A city over 160 characters or a refinement with a control character fails as
        // INVALID_SESSION_TEXT. 160 characters inside spaces passes below, so the length is
        // counted after trimming.
        assertEquals("INVALID_SESSION_TEXT", start("city" to "x".repeat(161)).message)
        assertEquals("INVALID_SESSION_TEXT", start("refinement" to "a\u0007b").message)
        // Each accepted set is finished at once, because another start would be refused while a
        // session is active.
        listOf(
            arrayOf("maxPhotos" to 3, "city" to " ${"y".repeat(160)} ", "weight" to 1e9),
            arrayOf("refinement" to null, "refinementOmission" to "NOT_FOUND", "cityId" to "c1"),
            arrayOf(*freeform, "weight" to null, "locationComment" to "gate"),
            arrayOf("mode" to "ENTRANCE", "address" to "Lenina 1", "entrance" to "2", "crosshair" to -1),
        ).forEach { assertTrue(it.contentToString(), start(*it).ok); host.ok("sessionFinish") }
        // After the clock has moved 5 days minus 1 ms a session can still start; 1 ms later the
        // capture lease blocks it.
        host.advance(5L * 24 * 3_600_000 - 1)
        assertTrue(start().ok)
        host.ok("sessionFinish")
        host.advance(1)
        assertEquals("CAPTURE_LEASE_BLOCKED", start().message)
    }

    // The camera view binds a preview; zoom, flash, status and settings; volume keys shoot only when enabled and unlocked.
    @Test fun cameraPreviewControlsAndVolumeKeys() {
        solo()
        // Without camera permission the controls are not ready and zoom is refused.
        assertEquals(false, controls()["ready"])
        assertEquals("CAMERA_UNAVAILABLE", host.call("cameraZoom", mapOf("ratio" to 2.0)).message)
        host.grant(Manifest.permission.CAMERA)
        host.showCamera()
        // The preview shows the sensor's frame upright: portrait, the sky at the top.
        val preview = (find(host.activity.window.decorView)!!.background as BitmapDrawable).bitmap
        // The preview bitmap is portrait, and blue outweighs green at its top centre pixel, which
        // is sky.
        assertTrue(preview.height > preview.width && preview.getPixel(preview.width / 2, 0).let { Color.blue(it) > Color.green(it) })
        assertEquals(true, controls()["ready"])
        // A zoom of 12 is clamped to 8.0.
        assertEquals(8.0, (host.ok("cameraZoom", "ratio" to 12) as Map<*, *>)["zoomRatio"])
        assertEquals("ON", (host.ok("cameraFlash", "mode" to "ON") as Map<*, *>)["flashMode"])
        assertEquals("FLASH_UNAVAILABLE", host.call("cameraFlash", mapOf("mode" to "STROBE")).message)
        assertNull(host.ok("cameraStatus"))
        startSession()
        // Starting a session resets zoom to 1.0 and flash to OFF.
        assertEquals(1.0, controls()["zoomRatio"])
        assertEquals("OFF", controls()["flashMode"])
        assertEquals(true, json("cameraSettings").getBoolean("volume"))
        host.ok("cameraSettingsSet", "volume" to false)
        assertEquals(false, json("cameraSettings").getBoolean("volume"))
        // A volume press sends no event until volumeCamera is enabled; it then sends one
        // volumeShutter event.
        assertEquals(emptyList<String>(), host.volumeKey())
        host.ok("volumeCamera", "enabled" to true)
        assertEquals(listOf("volumeShutter"), host.volumeKey())
        // Leaving the camera screen disposes the camera.
        host.hideCamera()
        assertEquals(false, controls()["ready"])
        // Once locked, a press sends nothing and the camera stays disposed.
        host.ok("lock")
        assertEquals(emptyList<String>(), host.volumeKey())
        assertEquals(false, controls()["ready"])
    }

    // STREET capture needs a fix; a new point, an extra photo and a retake; caption and crosshair are burnt in.
    @Test fun streetCaptureExtraPhotoAndRetake() {
        solo(); startSession(); cameraReady()
        // Without a fix a STREET capture is refused with GPS_WAIT.
        assertEquals("GPS_WAIT", host.call("capture").message)
        val first = shot(captureAt(55.0, 37.0).value)
        assertEquals("LIVE", first.getJSONObject("frame").getString("gpsSource"))
        val image = first.getJSONObject("image")
        val bytes = host.ok("photoImage", "id" to first.getString("photoId")) as ByteArray
        val photo = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        // The stored image matches the size the reply reports.
        assertEquals(image.getInt("width") to image.getInt("height"), photo.width to photo.height)
        val info = image.getJSONArray("infoRect")
        // The raw frame is bright sky, ground and a brownish house: the caption box is dark, the crosshair arm green.
        assertTrue(Color.green(photo.getPixel(info.getInt(0) + 3, info.getInt(1) + 3)) < 80)
        // 12 px right of the centre lies on the crosshair's arm, so green outweighs red there.
        photo.getPixel(photo.width / 2 + 12, photo.height / 2).let { assertTrue(Color.green(it) > Color.red(it)) }
        // Turned by rotationDegrees, the photo shows the sky at its top.
        photo.getPixel(3, 3).let { assertTrue(Color.blue(it) > Color.green(it)) }
        val point = first.getString("pointId")
        assertEquals(point, json("snapshot").getString("cameraPoint"))
        // A second photo 0.00001° further north, about 1.1 m, joins the selected point, and
        // cameraPoint is cleared afterwards.
        val second = shot(at(55.00001, 37.0, "pointId" to point).value)
        assertEquals(point, second.getString("pointId"))
        assertEquals("", json("snapshot").getString("cameraPoint"))
        // With two photos the point refuses a third.
        assertEquals("POINT_PHOTO_LIMIT", at(55.0, 37.0, "pointId" to point).message)
        // A retake replaces the second photo with no new fix, reusing the position of the replaced
        // frame.
        val retake = shot(host.ok("capture", "pointId" to point, "replaceId" to second.getString("photoId")))
        assertEquals("ORIGINAL_FRAME", retake.getJSONObject("frame").getString("gpsSource"))
        val id = retake.getString("photoId")
        // The quick retake window is open right after the retake. 30 001 ms later it is 0, and a
        // retake needs a live fix, which is then stale.
        assertTrue(json("retakeStatus", "id" to id).getLong("quickRemainingMs") > 0)
        val photos = json("snapshot").getJSONArray("photos")
        assertEquals(setOf(first.getString("photoId"), id), (0 until photos.length()).map { photos.getJSONObject(it).getString("id") }.toSet())
        host.advance(30_001)
        assertEquals(0, json("retakeStatus", "id" to id).getLong("quickRemainingMs"))
        assertEquals("GPS_STALE", host.call("capture", mapOf("pointId" to point, "replaceId" to id)).message)
    }

    // ENTRANCE capture needs no GPS but a floor, which its point then keeps.
    @Test fun entranceCaptureWithFloor() {
        solo()
        startSession(streetParams().put("mode", "ENTRANCE").put("address", "Lenina 1").put("entrance", "2"))
        host.grant(Manifest.permission.CAMERA)
        host.showCamera()
        // No floor is chosen until cameraFloor sets one.
        assertNull(host.ok("cameraFloorGet"))
        host.ok("cameraFloor", "floor" to 3)
        assertEquals(3, host.ok("cameraFloorGet"))
        // A capture with no floor in its frame is refused, even with the camera floor set.
        assertEquals("FLOOR_REQUIRED", host.call("capture").message)
        val taken = shot(host.ok("capture", "frame" to """{"floor":3}"""))
        // ENTRANCE captures carry no GPS: source NONE and a point without latitude.
        assertEquals("NONE", taken.getJSONObject("frame").getString("gpsSource"))
        val point = json("snapshot").getJSONArray("points").getJSONObject(0)
        assertEquals(3, point.getInt("floor"))
        assertTrue(point.isNull("latitude"))
        // Once the point has floor 3, both a camera floor change and a capture into it with floor
        // 4 fail with POINT_FLOOR_LOCKED.
        assertEquals("POINT_FLOOR_LOCKED", host.call("cameraFloor", mapOf("floor" to 4)).message)
        assertEquals("POINT_FLOOR_LOCKED", host.call("capture", mapOf("pointId" to taken.getString("pointId"), "frame" to """{"floor":4}""")).message)
        // Floor 1000 is out of range.
        assertEquals("Failed requirement.", host.call("cameraFloor", mapOf("floor" to 1000)).message)
    }

    // Camera point, a manual point and its reason, layout, crosshair and layout preference calls.
    @Test fun pointManualLayoutAndCrosshairCalls() {
        solo()
        val session = startSession()
        cameraReady()
        val a = shot(captureAt(55.0, 37.0).value).getString("pointId")
        // Manual mode is refused while a point is selected; clearing cameraPoint first allows it.
        assertEquals("NEW_POINT_ONLY", host.call("manualPoint", mapOf("enabled" to true)).message)
        host.ok("cameraPoint", "id" to null)
        host.ok("manualPoint", "enabled" to true)
        // The manual point lies about 11 m from a, which the 25 m rule refuses for ordinary new
        // points; it is listed in manualReasons until it gets a reason.
        val manual = shot(at(55.0001, 37.0).value).getString("pointId")
        assertEquals(manual, json("manualReasons", "session" to session).getJSONArray("points").getJSONObject(0).getString("id"))
        // While a manual point has no reason, both selecting another point and finishing the
        // session are refused.
        assertEquals("MANUAL_REASON_REQUIRED", host.call("cameraPoint", mapOf("id" to a)).message)
        assertEquals("MANUAL_REASON_REQUIRED", host.call("sessionFinish").message)
        assertEquals("Failed requirement.", host.call("manualReason", mapOf("id" to manual, "reason" to "  ")).message)
        // A blank reason fails, and a given one is stored trimmed.
        host.ok("manualReason", "id" to manual, "reason" to " Fence ")
        assertEquals(0, json("manualReasons", "session" to session).getJSONArray("points").length())
        assertEquals("Fence", json("snapshot").getJSONArray("points").getJSONObject(1).getString("reason"))
        host.ok("cameraPoint", "id" to a)
        assertEquals(a, json("snapshot").getString("cameraPoint"))
        assertEquals("POINT_UNAVAILABLE", host.call("cameraPoint", mapOf("id" to "nope")).message)
        assertEquals("BL", json("cameraLayoutGet").getString("position"))
        host.ok("cameraLayoutSet", "layout" to """{"position":"TR","textSize":"LARGE","density":"THICK"}""")
        val layout = json("cameraLayoutGet")
        // Position and text size are stored, but density THICK comes back as NORMAL.
        assertEquals(listOf("TR", "LARGE", "NORMAL"), listOf("position", "textSize", "density").map(layout::getString))
        // cameraLayoutSet also sets the STREET preference, while ENTRANCE keeps its own BL.
        assertEquals(layout.toString(), json("layoutPreference", "mode" to "STREET").toString())
        assertEquals("BL", json("layoutPreference", "mode" to "ENTRANCE").getString("position"))
        host.ok("layoutPreferenceSet", "mode" to "ENTRANCE", "layout" to """{"position":"ABOVE"}""")
        assertEquals("ABOVE", json("layoutPreference", "mode" to "ENTRANCE").getString("position"))
        // ROOF is not an accepted mode.
        assertEquals("Failed requirement.", host.call("layoutPreferenceSet", mapOf("mode" to "ROOF", "layout" to "{}")).message)
        // The crosshair kind starts at 1 and accepts 3; 4 fails and leaves 3 in place.
        assertEquals(1, host.ok("cameraCrosshair"))
        assertEquals(3, host.ok("cameraCrosshair", "kind" to 3))
        assertEquals("Failed requirement.", host.call("cameraCrosshair", mapOf("kind" to 4)).message)
        assertEquals(3, host.ok("cameraCrosshair"))
    }

    // Capture rules: accuracy over the threshold, 25 m between new points, 15 m back to a selected point, a stale fix.
    @Test fun capturePositionRules() {
        solo(); startSession(); cameraReady()
        // 8.5 m is over the session's 8 m threshold, and the reply details give thresholdM.
        host.fix(55.0, 37.0, 8.5f)
        val blurred = host.call("capture")
        assertEquals("GPS_ACCURACY", blurred.message)
        assertEquals(8.0, (blurred.details as Map<*, *>)["thresholdM"])
        host.advance(1_000)
        // 8 m equals the threshold and passes.
        host.fix(55.0, 37.0, 8f)
        val a = shot(host.ok("capture")).getString("pointId")
        host.ok("cameraPoint", "id" to null)
        // 0.0002° north of a is about 22 m, under the 25 m minimum between new points, so
        // DISTANCE_RULE; 0.0003°, about 33 m, passes.
        val near = at(55.0002, 37.0)
        assertEquals("DISTANCE_RULE", near.message)
        assertEquals(25.0, (near.details as Map<*, *>)["distanceLimitM"])
        assertTrue(at(55.0003, 37.0).ok)
        // Adding to a needs to be within 15 m of it: 0.00015°, about 17 m, is refused, while
        // 0.0001°, about 11 m, is accepted.
        assertEquals("RETURN_TO_POINT", at(55.00015, 37.0, "pointId" to a).message)
        assertTrue(at(55.0001, 37.0, "pointId" to a).ok)
        assertTrue(at(55.001, 37.0).ok)
        // 15 001 ms after the last fix, capture fails as stale.
        host.advance(15_001)
        assertEquals("GPS_STALE", host.call("capture").message)
    }

    // Annotation drafts: an empty or malformed draft is refused at save and leaves the photo as it was.
    @Test fun badDraftsAreRefused() {
        solo(); startSession(); cameraReady()
        val id = shot(captureAt(55.0, 37.0).value).getString("photoId")
        // Bytes before any edit, to show that refused saves change nothing.
        val before = (host.ok("photoImage", "id" to id) as ByteArray).toList()
        // Drafts the given item string as the whole items list, then saves and returns the error
        // message, or null on success; the draft itself is accepted and checked only at save.
        fun save(item: String) = host.ok("photoDraft", "id" to id, "version" to 1, "draft" to """{"items":[$item]}""")
            .let { host.call("photoEditSave", mapOf("id" to id, "version" to 1)).message }
        assertEquals("EMPTY_EDIT", save(""))
        // Each item breaks one bound: a coordinate over 1, an unknown type, opacity over 1,
        // rotation over 180, text over 200 characters, an empty freehand path, and 201 items.
        listOf(
            """{"type":"rect","x":1.5}""", """{"type":"star"}""", """{"type":"arrow","opacity":2}""",
            """{"type":"circle","rotation":181}""", """{"type":"text","text":"${"t".repeat(201)}"}""",
            """{"type":"freehand","points":[]}""", List(201) { """{"type":"rect"}""" }.joinToString(","),
        ).forEach { assertEquals(it.take(40), "Failed requirement.", save(it)) }
        assertEquals(before, (host.ok("photoImage", "id" to id) as ByteArray).toList())
        // The bounds themselves, coordinate 1.0 and rotation 180, are accepted, and the version
        // goes to 2.
        assertEquals(null, save("""{"type":"rect","x":1.0,"y2":1.0,"rotation":180}"""))
        assertEquals(2, json("snapshot").getJSONArray("photos").getJSONObject(0).getInt("version"))
    }
}
