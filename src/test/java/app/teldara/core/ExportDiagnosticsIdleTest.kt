package app.teldara.core

import android.app.NotificationManager
import android.graphics.BitmapFactory
import androidx.core.app.NotificationCompat
import app.teldara.AppTest
import app.teldara.start.AppHost
import java.io.File
import java.util.zip.ZipFile
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ExportDiagnosticsIdleTest : AppTest() {
    // ENTRANCE sessions capture without GPS.
    private fun entrance(): String { val id = startSession(streetParams().put("mode", "ENTRANCE").put("address", "Lenina 1").put("entrance", "2")); cameraReady(); return id }
    private fun shot() = JSONObject(host.call("capture", mapOf("frame" to "{\"floor\":3}")).also { check(it.ok) { "$it" } }.value as String).getString("photoId")
    private fun error(method: String, vararg arguments: Pair<String, Any?>) = host.call(method, mapOf(*arguments)).message

    /** soloExport as Dart calls it: the answer comes once the user answers the picker with [destination]. */
    private fun export(mode: String, ids: List<String>, destination: File?, whileOpen: () -> Unit = {}): AppHost.Reply {
        val reply = host.send("soloExport", mapOf("mode" to mode, "ids" to ids))
        return host.await(userMayAnswer = true) { reply() } ?: run { whileOpen(); host.pick(destination); host.await { reply() }!! }
    }

    /** The diagnostics log once a marker logged now has been written (the log is written in order). */
    private fun log(): String {
        host.ok("logError", "code" to "MARKER", "detail" to "")
        var log = ""
        host.await { json("diagnostics").getString("log").also { log = it }.takeIf { it.contains("FLUTTER MARKER") } }
        return log
    }

    // The app records the interaction on its executor, which bootstrap waits for.
    private fun interact() { host.activity.onUserInteraction(); host.ok("bootstrap") }
    private fun reminded() = json("snapshot").getBoolean("idleReminder")
    private fun resumed() { host.background(); host.foreground() }
    private fun notification(tag: String) = shadowOf(host.context.getSystemService(NotificationManager::class.java)).getNotification(tag, 0)

    // Solo photos are exported as one JPEG, a ZIP or a folder of files where the picker
    // points; a cancelled picker writes nothing and a second export waits for the open picker.
    @Test fun soloPhotosAreExported() {
        solo(); entrance()
        val a = shot(); val b = shot()
        val images = listOf(a, b).map { host.ok("photoImage", "id" to it) as ByteArray }
        val names = listOf("point_001_${a.take(8)}.jpg", "point_002_${b.take(8)}.jpg")
        val out = File(host.context.filesDir, "picked")
        val jpeg = File(out, "one.jpg")
        val single = JSONObject(export("JPEG", listOf(a), jpeg).value as String)
        assertEquals(1, single.getInt("saved")); assertFalse(single.getBoolean("cancelled"))
        assertArrayEquals(images[0], jpeg.readBytes())
        assertNotNull(BitmapFactory.decodeFile(jpeg.path))
        val zip = File(out, "all.zip")
        assertEquals(2, JSONObject(export("ZIP", listOf(a, b), zip).value as String).getInt("saved"))
        ZipFile(zip).use { file ->
            assertEquals(names, file.entries().toList().map { it.name })
            assertArrayEquals(images[1], file.getInputStream(file.getEntry(names[1])).readBytes())
        }
        val tree = File(out, "tree")
        assertEquals(2, JSONObject(export("FOLDER", listOf(a, b), tree).value as String).getInt("saved"))
        val folder = tree.listFiles()!!.single()
        assertTrue(folder.name, folder.name.matches(Regex("TeldaRa_[0-9a-f]{8}")))
        assertEquals(names.toSet(), folder.list()!!.toSet())
        assertArrayEquals(images[0], File(folder, names[0]).readBytes())
        val cancelled = export("ZIP", listOf(b), null) {
            assertEquals("EXPORT_BUSY", error("soloExport", "mode" to "ZIP", "ids" to listOf(a)))
        }
        assertTrue(JSONObject(cancelled.value as String).getBoolean("cancelled"))
        assertEquals("LOCAL_PHOTO_MISSING", error("soloExport", "mode" to "ZIP", "ids" to listOf(a, "missing")))
        host.ok("photoDraft", "id" to a, "draft" to "{\"items\":[]}", "version" to 1)
        assertEquals("RESOLVE_EDIT_DRAFTS", error("soloExport", "mode" to "JPEG", "ids" to listOf(a)))
        assertEquals(0, File(host.context.cacheDir, "solo-export").list()!!.size)
    }

    // Export checks the request before the profile: known mode, one id for JPEG, distinct ids;
    // then a team profile is refused.
    @Test fun exportRefusals() {
        team()
        for ((mode, ids) in listOf("JPEG" to listOf("a", "b"), "PNG" to listOf("a"), "ZIP" to listOf("a", "a"), "ZIP" to emptyList()))
            assertEquals("$mode $ids", "Failed requirement.", error("soloExport", "mode" to mode, "ids" to ids))
        assertEquals("SOLO_ONLY", error("soloExport", "mode" to "ZIP", "ids" to listOf("a")))
    }

    // The tester's name, problem marks and photo history make the test report, which the
    // sync sends once; diagnostics show the log (Dart errors kept to their locations) and state.
    @Test fun testReportIsBuiltSentAndDiagnosed() {
        team()
        host.ok("testName", "name" to "Tester A")
        val session = entrance(); val photo = shot()
        val mark = JSONObject(host.ok("markProblem", "comment" to "blurry", "at" to 1234L) as String)
        assertEquals("SESSION_ACTIVE", mark.getString("session"))
        assertEquals("SAVED", json("photoHistory", "id" to photo).getJSONArray("items").getJSONObject(0).getString("stage"))
        val report = json("testReport")
        assertEquals("Tester A", report.getString("name"))
        assertEquals(mark.toString(), report.getJSONArray("marks").getJSONObject(0).toString())
        assertEquals(photo, report.getJSONArray("history").getJSONObject(0).getString("photoId"))
        host.ok("logError", "code" to "UI_BROKEN", "detail" to "secret at package:flutter/src/widgets/x.dart:12:3")
        host.ok("logError", "code" to "bad code", "detail" to "no location")
        assertNull(json("diagnostics").opt("testReportSent"))
        host.ok("sessionFinish"); host.ok("sessionSend", "id" to session); host.runWork()
        val sent = host.server.testReports.single()
        assertEquals("Tester A", sent.getString("name"))
        assertEquals(mark.getString("id"), sent.getJSONArray("marks").getJSONObject(0).getString("id"))
        assertEquals(photo, sent.getJSONArray("history").getJSONObject(0).getString("photoId"))
        val log = log()
        assertTrue(log.contains("FLUTTER UI_BROKEN package:flutter/src/widgets/x.dart:12:3"))
        assertTrue(log.contains("FLUTTER FLUTTER_ERROR STACK_LOCATION_UNAVAILABLE"))
        assertFalse(log.contains("secret"))
        val diagnostics = json("diagnostics")
        assertEquals("Tester A", diagnostics.getString("testName"))
        assertEquals("Crew one", diagnostics.getString("nickname"))
        assertTrue(diagnostics.getString("testReportSent").toLong() > 0)
        host.runWork()
        assertEquals(1, host.server.testReports.size)
    }

    // Failed calls are logged under their method; refusals while locked are not.
    @Test fun failuresAreLogged() {
        solo()
        Thread { throw IllegalStateException("CRASH_TEST") }.apply { start(); join() }
        assertEquals("LOCAL_PHOTO_MISSING", error("photoImage", "id" to "missing"))
        host.ok("lock")
        assertEquals("LOCKED", error("catalog"))
        host.ok("pinVerify", "pin" to "123456")
        val log = log()
        assertTrue(log.contains("photoImage LOCAL_PHOTO_MISSING"))
        assertFalse(log.contains("catalog LOCKED"))
        assertTrue(log.contains("UNCAUGHT CRASH_TEST"))
    }

    // A session idle for two hours gets an idle notice and a notification; editing and
    // dismissing count as activity, and the app's resume check finds the next due reminder.
    @Test fun idleSessionIsReminded() {
        solo(); val session = entrance()
        host.advance(HOURS - 60_000)
        host.runWork()
        assertFalse(reminded())
        host.ok("editingActivity")
        host.advance(HOURS / 2)
        resumed()
        assertFalse(reminded())
        host.advance(HOURS / 2)
        host.runWork()
        assertTrue(reminded())
        assertEquals(session, json("workNoticeTarget", "id" to "idle:$session").getString("sessionId"))
        assertEquals(IdleReminder.text(2), notification("idle:$session").extras.getString(NotificationCompat.EXTRA_TEXT))
        host.ok("idleDismiss")
        assertFalse(reminded())
        assertNull(notification("idle:$session"))
        assertEquals(0, json("workNotices").getJSONArray("items").length())
        host.advance(HOURS)
        resumed()
        assertTrue(reminded())
    }

    // User interaction counts as activity only while unlocked and at most once a second; editing
    // only while visible; finishing the session ends its reminder.
    @Test fun idleActivityRules() {
        solo(); entrance()
        host.advance(HOURS / 2)
        host.ok("lock")
        interact()
        host.ok("pinVerify", "pin" to "123456")
        host.advance(HOURS / 2)
        resumed()
        assertTrue(reminded())
        host.ok("idleDismiss")
        host.advance(HOURS / 2)
        interact()
        host.advance(500)
        interact()
        host.advance(HOURS - 750)
        resumed()
        assertFalse(reminded())
        host.advance(250)
        resumed()
        assertTrue(reminded())
        host.ok("idleDismiss")
        host.advance(HOURS / 2)
        host.background()
        host.ok("editingActivity")
        host.foreground()
        host.advance(HOURS / 2)
        resumed()
        assertTrue(reminded())
        host.ok("sessionFinish")
        assertEquals(0, json("workNotices").getJSONArray("items").length())
    }

    private companion object { const val HOURS = 2 * 3_600_000L }
}
