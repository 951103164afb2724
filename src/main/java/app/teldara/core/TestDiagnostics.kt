/*
 * Test tools over the archive: a per-photo history of stages, problem marks left by the tester,
 * the tester's name, and the test report built from them. send posts only the marks and history
 * rows the server has not had yet (or a changed name), remembering in the test_report_cursor
 * setting how far it got, since the tables carry no sent flag.
 */
package app.teldara.core

import net.zetetic.database.sqlcipher.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

class TestDiagnostics(private val archive: LocalArchive) {
    private val db: SQLiteDatabase get() = archive.db

    fun trace(photoId: String, stage: String, error: String = "") {
        // A photo that is gone gets no row (the foreign key would refuse it).
        db.execSQL("INSERT INTO photo_history(photo_id,stage,at,error) SELECT ?,?,?,? WHERE EXISTS(SELECT 1 FROM photos WHERE id=?)", arrayOf(photoId, stage, archive.sample().wallMs, error, photoId))
    }

    fun history(photoId: String): JSONArray = rows("photo_id=?", arrayOf(photoId))

    private fun rows(where: String, args: Array<String>) = JSONArray().also { out ->
        db.rawQuery("SELECT photo_id,stage,at,error FROM photo_history WHERE $where ORDER BY id", args).use {
            while (it.moveToNext()) out.put(JSONObject().put("photoId", it.getString(0)).put("stage", it.getString(1)).put("at", it.getLong(2)).put("error", it.getString(3)))
        }
    }

    fun mark(comment: String, session: String, at: Long): JSONObject {
        val mark = JSONObject().put("id", UUID.randomUUID().toString()).put("comment", comment).put("session", session).put("at", at)
        db.execSQL("INSERT INTO test_marks(id,body,created_at) VALUES(?,?,?)", arrayOf(mark.getString("id"), mark.toString(), archive.sample().wallMs))
        return mark
    }

    fun name(name: String) = archive.setSetting("test_name", name)

    fun report(): JSONObject = report(0, Long.MAX_VALUE, 0, Long.MAX_VALUE)

    // Marks with rowid and history rows with id in (from, to].
    private fun report(marksFrom: Long, marksTo: Long, historyFrom: Long, historyTo: Long): JSONObject = JSONObject()
        .put("name", archive.setting("test_name") ?: "")
        .put("marks", JSONArray().also { out -> db.rawQuery("SELECT body FROM test_marks WHERE rowid>? AND rowid<=? ORDER BY rowid", arrayOf(marksFrom.toString(), marksTo.toString())).use { while (it.moveToNext()) out.put(JSONObject(it.getString(0))) } })
        .put("history", rows("id>? AND id<=?", arrayOf(historyFrom.toString(), historyTo.toString())))

    /**
     * The cursor moves only after the server accepted the report, so a failed post is repeated by
     * the next sync.
     */
    fun send(api: ApiClient) {
        val sent = JSONObject(archive.setting("test_report_cursor") ?: "{}")
        val (marks, history) = db.rawQuery("SELECT (SELECT COALESCE(MAX(rowid),0) FROM test_marks),(SELECT COALESCE(MAX(id),0) FROM photo_history)", emptyArray<String>()).use { it.moveToFirst(); it.getLong(0) to it.getLong(1) }
        val name = archive.setting("test_name") ?: ""
        if (marks <= sent.optLong("marks") && history <= sent.optLong("history") && name == sent.optString("name")) return
        api.request("/api/v1/mobile/test-report", report(sent.optLong("marks"), marks, sent.optLong("history"), history), confirmRevocation = true)
        archive.setSetting("test_report_cursor", JSONObject().put("name", name).put("marks", marks).put("history", history).toString())
        archive.setSetting("test_report_sent", System.currentTimeMillis().toString())
    }
}
