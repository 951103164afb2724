/*
 * Packages a completed team session into one delivery manifest, queues it in session_deliveries
 * and follows it through the server's replies. send checks the activation profile, gathers the
 * non-cancelled points and their current photos with SHA-256 hashes, then inserts a QUEUED row and
 * marks the photos UPLOADING in one transaction. A poller takes rows from next, stamps them with
 * touch, uploads the ids from pendingPhotos and reports each one to fileReceived. Server replies
 * go to acknowledge, which checks the attempt id and photo count before marking the session and
 * its photos READY; an ATTEMPT_EXPIRED row can be requeued through send.
 */
package app.teldara.core

import net.zetetic.database.sqlcipher.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID

class ManualDelivery(private val archive: LocalArchive) {
    /**
     * Has no backing field, so every access reads archive.db again.
     */
    private val db: SQLiteDatabase get() = archive.db

    /**
     * Reads the first column of the first row, so the query must return a row; a count(*) query
     * always does.
     */
    private fun count(sql: String, args: Array<String>) = db.rawQuery(sql, args).use { it.moveToFirst(); it.getInt(0) }

    /**
     * Returns null when the session has no delivery row, so null means it was never queued; ackAt
     * stays JSON null until a receipt is accepted.
     */
    fun status(session: String): JSONObject? = db.rawQuery(
        "SELECT command,state,response,ack_at FROM session_deliveries WHERE session_id=?",
        arrayOf(session)
    ).use {
        if (!it.moveToFirst()) null else JSONObject()
            .put("commandId", it.getString(0))
            .put("state", it.getString(1))
            .put("server", JSONObject(it.getString(2)))
            .put("ackAt", if (it.isNull(3)) JSONObject.NULL else it.getLong(3))
    }

    /**
     * Throws when the session already has a delivery row, when there is no profile setting, or
     * when the profile state is REVOKED.
     */
    fun requireMutable(session: String) {
        if (status(session) != null) error("SESSION_ALREADY_SENT")
        val profile = archive.setting("profile") ?: error("ACTIVATION_REQUIRED")
        if (JSONObject(profile).optString("state") == "REVOKED") error("DEVICE_REVOKED")
    }

    /**
     * Everything runs in one transaction, so any error() skips setTransactionSuccessful and the
     * finally block rolls back the insert and the photo updates together.
     */
    fun send(session: String, retryExpired: Boolean = false): JSONObject {
        db.beginTransaction()
        try {
            val profile = JSONObject(archive.setting("profile") ?: error("ACTIVATION_REQUIRED"))
            if (profile.getString("kind") != "TEAM") error("TEAM_ONLY")
            if (profile.optString("state") == "REVOKED") error("DEVICE_REVOKED")
            // Without retryExpired an existing row is returned unchanged, so sending the same
            // session twice queues nothing new.
            status(session)?.let {
                if (!retryExpired) { db.setTransactionSuccessful(); return it }
                if (it.getString("state") != "ATTEMPT_EXPIRED") error("RETRY_NOT_AVAILABLE")
                // Requeue the stored payload under a new command id that points back to the expired one
                val manifest = db.rawQuery("SELECT payload FROM session_deliveries WHERE session_id=?", arrayOf(session)).use {
                    it.moveToFirst(); JSONObject(it.getString(0))
                }
                // A fresh id makes acknowledge reject late responses to the expired attempt,
                // because it compares attemptId with the stored command.
                val commandId = UUID.randomUUID().toString()
                // The stored payload already holds commandId and manifest at its top level;
                // retryOf records the old id and commandId is overwritten.
                val payload = manifest.put("retryOf", it.getString("commandId")).put("commandId", commandId).toString()
                db.execSQL(
                    "UPDATE session_deliveries SET command=?,payload=?,state='QUEUED',response='{}' WHERE session_id=?",
                    arrayOf(commandId, payload, session)
                )
                // Moving photos back to UPLOADING puts them in pendingPhotos again so they are
                // uploaded once more.
                db.execSQL(
                    "UPDATE photos SET state='UPLOADING' WHERE point_id IN (SELECT id FROM points WHERE session_id=? AND cancelled=0) AND is_current=1",
                    arrayOf(session)
                )
                db.setTransactionSuccessful(); return status(session)!!
            }

            // The session must exist, be COMPLETED and be of kind TEAM, or the send fails with
            // CLOSE_SESSION_FIRST.
            val manifest = db.rawQuery(
                "SELECT params,status,created_at,completed_at,kind FROM sessions WHERE id=?",
                arrayOf(session)
            ).use {
                if (!it.moveToFirst() || it.getString(1) != "COMPLETED" || it.getString(4) != "TEAM")
                    error("CLOSE_SESSION_FIRST")
                JSONObject()
                    .put("protocolVersion", 3)
                    .put("sessionId", session)
                    .put("params", JSONObject(it.getString(0)))
                    .put("startedAt", it.getLong(2))
                    .put("completedAt", it.getLong(3))
            }
            // A current photo whose layers text is anything other than exactly '{}' on a
            // non-cancelled point blocks the send.
            if (count(
                    "SELECT count(*) FROM photos f JOIN points p ON p.id=f.point_id " +
                        "WHERE p.session_id=? AND p.cancelled=0 AND f.is_current=1 AND f.layers!='{}'",
                    arrayOf(session)
                ) != 0
            ) error("RESOLVE_EDIT_DRAFTS")

            // Both arrays are flat; each photo entry links back to its point through pointId.
            val points = JSONArray()
            val photos = JSONArray()
            db.rawQuery(
                "SELECT id,latitude,longitude,accuracy,floor,policy,number FROM points " +
                    "WHERE session_id=? AND cancelled=0 ORDER BY number",
                arrayOf(session)
            ).use { pointRows ->
                while (pointRows.moveToNext()) {
                    val pointId = pointRows.getString(0)
                    val policy = JSONObject(pointRows.getString(5))
                    val manual = policy.optBoolean("manual")
                    // optBoolean treats a missing flag as false, and a manual point must carry a
                    // non-blank reason.
                    if (manual && policy.optString("reason").isBlank()) error("MANUAL_REASON_REQUIRED")
                    val point = JSONObject()
                        .put("id", pointId)
                        .put("number", pointRows.getInt(6))
                        .put("manual", manual)
                        .put("distanceEnabled", policy.optBoolean("distanceEnabled", true))
                        .put("reason", policy.optString("reason"))
                    // The isNull checks keep missing coordinates as JSON null instead of letting
                    // getDouble turn them into 0.0.
                    for ((column, key) in listOf(1 to "latitude", 2 to "longitude", 3 to "accuracy"))
                        point.put(key, if (pointRows.isNull(column)) JSONObject.NULL else pointRows.getDouble(column))
                    point.put("floor", if (pointRows.isNull(4)) JSONObject.NULL else pointRows.getInt(4))
                    // Holds the photo count before this point's query so the check after it can
                    // tell whether the point added any.
                    val before = photos.length()
                    db.rawQuery(
                        "SELECT id,capture_context,file_id,version,edited,cleaned FROM photos " +
                            "WHERE point_id=? AND is_current=1 ORDER BY captured_wall,rowid",
                        arrayOf(pointId)
                    ).use { photoRows ->
                        while (photoRows.moveToNext()) {
                            // A non-zero cleaned flag aborts with LOCAL_PHOTO_MISSING before the
                            // vault is read.
                            if (photoRows.getInt(5) != 0) error("LOCAL_PHOTO_MISSING")
                            val context = JSONObject(photoRows.getString(1))
                            val bytes = archive.vault.readPhoto(photoRows.getString(2))
                            // capture_context must already contain policy and image objects, since
                            // getJSONObject throws otherwise; manual points get the DISTANCE_RULE
                            // override.
                            context.getJSONObject("policy")
                                .put("reason", policy.optString("reason"))
                                .put("override", if (manual) "DISTANCE_RULE" else "NONE")
                            context.getJSONObject("image")
                                .put("contentVersion", photoRows.getInt(3))
                                .put("edited", photoRows.getInt(4) == 1)
                            // The hash is lowercase hex: each byte is masked to 0..255 and printed
                            // as two digits, so a byte of -1 becomes ff and the whole digest is 64
                            // characters.
                            context.put("photoId", photoRows.getString(0))
                                .put("pointId", pointId)
                                .put("sessionId", session)
                                .put("byte_length", bytes.size)
                                .put(
                                    "sha256",
                                    MessageDigest.getInstance("SHA-256").digest(bytes)
                                        .joinToString("") { "%02x".format(it.toInt() and 255) }
                                )
                            photos.put(context)
                        }
                    }
                    // Every kept point needs at least one current photo; if before was 3 and the
                    // length is still 3, the send fails with EMPTY_POINT.
                    if (photos.length() <= before) error("EMPTY_POINT")
                    points.put(point)
                }
            }
            // Only reached without a photo when the session has no non-cancelled points at all.
            if (photos.length() <= 0) error("EMPTY_SESSION")
            manifest.put("points", points).put("photos", photos)

            // The insert cannot clash with an existing row, because the status check earlier in
            // this transaction already returned or requeued one.
            val commandId = UUID.randomUUID().toString()
            db.execSQL(
                "INSERT INTO session_deliveries(session_id,command,payload,state) VALUES(?,?,?,'QUEUED')",
                arrayOf(session, commandId, JSONObject().put("commandId", commandId).put("manifest", manifest).toString())
            )
            db.execSQL(
                "UPDATE photos SET transmitted=1,state='UPLOADING' " +
                    "WHERE point_id IN (SELECT id FROM points WHERE session_id=? AND cancelled=0) AND is_current=1",
                arrayOf(session)
            )
            db.setTransactionSuccessful()
            return status(session)!!
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Holds the archive's lock for the whole batch, and duplicate ids are sent once. Each session
     * gets its own transaction and failures are recorded instead of stopping the batch. Rows
     * already queued or acknowledged are skipped, and ATTEMPT_EXPIRED rows are retried.
     */
    fun sendAll(ids: List<String>): JSONObject = synchronized(archive) {
        val sent = JSONArray()
        val skipped = JSONArray()
        val failed = JSONArray()
        for (session in ids.distinct()) {
            try {
                val pending = status(session)
                if (pending == null || pending.optString("state") == "ATTEMPT_EXPIRED") {
                    send(session, pending?.optString("state") == "ATTEMPT_EXPIRED")
                    sent.put(session)
                } else skipped.put(session)
            } catch (error: Exception) {
                // The message from error() such as TEAM_ONLY becomes the error code; a null
                // message falls back to SEND_FAILED.
                failed.put(JSONObject().put("id", session).put("error", error.message ?: "SEND_FAILED"))
            }
        }
        JSONObject().put("sent", sent).put("skipped", skipped).put("failed", failed)
    }

    /**
     * Ascending order puts NULL last_poll first in SQLite, so rows never polled are served before
     * ones that touch has stamped, and rowid breaks ties.
     */
    fun next(): JSONObject? = db.rawQuery(
        "SELECT session_id,payload,state FROM session_deliveries " +
            "WHERE state IN ('QUEUED','RECEIVING') ORDER BY last_poll,rowid LIMIT 1",
        emptyArray<String>()
    ).use {
        if (!it.moveToFirst()) null else JSONObject()
            .put("sessionId", it.getString(0))
            .put("payload", JSONObject(it.getString(1)))
            .put("state", it.getString(2))
    }

    /**
     * Moving last_poll forward sends this row to the back of next's order.
     */
    fun touch(session: String) {
        db.execSQL(
            "UPDATE session_deliveries SET last_poll=? WHERE session_id=?",
            arrayOf(archive.sample().wallMs, session)
        )
    }

    fun acknowledge(session: String, response: JSONObject) {
        db.beginTransaction()
        try {
            val status = status(session) ?: error("DELIVERY_UNAVAILABLE")
            // Responses meant for an attempt replaced by a retry are rejected here.
            if (response.getString("attemptId") != status.getString("commandId")) error("STALE_DELIVERY_RESPONSE")
            val state = response.getString("state")
            // require throws IllegalArgumentException for any other state and rolls the
            // transaction back.
            require(state in setOf("RECEIVING", "READY", "ATTEMPT_EXPIRED", "ARCHIVE_EXPIRED"))
            val receipt = response.optJSONObject("receipt")
            if (receipt == null) {
                // RECEIVING and ATTEMPT_EXPIRED may arrive without a receipt; READY and
                // ARCHIVE_EXPIRED must carry one.
                if (state in setOf("READY", "ARCHIVE_EXPIRED")) error("READY_WITHOUT_CONFIRMATION")
            } else {
                if (receipt.getString("attemptId") != status.getString("commandId") ||
                    receipt.getLong("readyAt") <= 0
                ) error("INVALID_DELIVERY_RECEIPT")
                val payload = db.rawQuery("SELECT payload FROM session_deliveries WHERE session_id=?", arrayOf(session)).use {
                    it.moveToFirst(); JSONObject(it.getString(0))
                }
                // Once acknowledged the payload is cleared, so the count comes from the earlier receipt
                val expected = if (status.isNull("ackAt")) payload.getJSONObject("manifest").getJSONArray("photos").length()
                else status.getJSONObject("server").getJSONObject("receipt").getInt("expectedPhotos")
                // With a manifest of 5 photos the first receipt must say 5, and later receipts
                // must match whatever the first stored receipt said.
                if (receipt.getInt("expectedPhotos") != expected) error("INVALID_DELIVERY_RECEIPT")
                val at = archive.sample().wallMs
                archive.notice(
                    "sync:$session",
                    "SYNC",
                    session,
                    "Сессия синхронизирована",
                    false
                )
                // COALESCE keeps the first acknowledgement time when receipts repeat.
                db.execSQL(
                    "UPDATE session_deliveries SET ack_at=COALESCE(ack_at,?),payload='{}' WHERE session_id=?",
                    arrayOf(at, session)
                )
                db.execSQL(
                    "UPDATE sessions SET fully_synced_at=COALESCE(fully_synced_at,?) WHERE id=?",
                    arrayOf(at, session)
                )
                // Photos being deleted or already expired keep their state; the rest become READY
                // with their first ready time kept.
                db.execSQL(
                    "UPDATE photos SET state='READY',ready_at=COALESCE(ready_at,?) " +
                        "WHERE point_id IN (SELECT id FROM points WHERE session_id=?) " +
                        "AND is_current=1 AND state NOT IN ('DELETING','EXPIRED')",
                    arrayOf(at, session)
                )
            }
            // The full response is stored for every accepted reply, so its receipt appears as
            // server.receipt in later status calls; a reply without a receipt leaves an
            // acknowledged row and its receipt as they are.
            if (receipt != null || status.isNull("ackAt")) db.execSQL(
                "UPDATE session_deliveries SET state=?,response=? WHERE session_id=?",
                arrayOf(state, response.toString(), session)
            )
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Lists current photos still to upload, in rowid order, which is insertion order unless rows
     * are rewritten.
     */
    fun pendingPhotos(session: String): List<String> {
        val out = mutableListOf<String>()
        db.rawQuery(
            "SELECT f.id FROM photos f JOIN points p ON p.id=f.point_id WHERE p.session_id=? " +
                "AND f.is_current=1 AND f.state IN ('UPLOADING','STAGED') ORDER BY f.rowid",
            arrayOf(session)
        ).use { while (it.moveToNext()) out += it.getString(0) }
        return out
    }

    fun fileReceived(id: String, response: JSONObject) {
        val state = response.getString("state")
        // check throws IllegalStateException with UPLOAD_NOT_ACCEPTED for any other server state.
        check(state in setOf("RECEIVED", "PROCESSING", "READY")) { "UPLOAD_NOT_ACCEPTED" }
        // The ready_at guard keeps photos that acknowledge already marked READY from being moved
        // back to RECEIVED.
        db.execSQL("UPDATE photos SET state='RECEIVED' WHERE id=? AND ready_at IS NULL", arrayOf(id))
    }
}
