/*
 * Keeps the app's field-survey archive in an encrypted SQLite database: sessions, numbered capture
 * points, photos with their capture context, an outbox of server events, point purges, notices and
 * key/value settings, while the photo bytes live in the vault under a file id. Public methods are
 * synchronized on the archive and group their writes in one transaction, so a failing check rolls
 * the whole step back. Files are never removed inline: rows are deleted and their file ids queued
 * in pending_deletes, and collectDeletedFiles runs after the transaction ends. Cleanup of revoked,
 * sent and empty sessions runs on open and before every snapshot.
 */
package app.teldara.core

import android.content.Context
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import teldara.offline.Anchor
import teldara.offline.CaptureCheck
import teldara.offline.CaptureMode
import teldara.offline.ClockSample
import teldara.offline.DeviceState
import teldara.offline.GeoFix
import teldara.offline.Lease
import teldara.offline.SessionPolicy
import teldara.offline.checkCapturePosition
import java.io.File
import java.util.UUID
import kotlin.math.max
import net.zetetic.database.sqlcipher.SQLiteDatabase
import org.json.JSONArray
import org.json.JSONObject

/**
 * Owns one database connection for its whole life: init opens, migrates and tidies it, and close
 * releases it.
 */
class LocalArchive(private val context: Context) : AutoCloseable {
    /**
     * The vault supplies the database password and stores photo bytes by file id;
     * collectDeletedFiles compares the vault's file list with the photos table.
     */
    val vault = KeyVault(context)
    /**
     * Opened once in init and shared by every method; the instance lock is what serialises access
     * to it.
     */
    val db: SQLiteDatabase

    init {
        // The native library has to be loaded before the first SQLCipher call below.
        System.loadLibrary("sqlcipher")
        val password = vault.databasePassword()
        // The database sits in noBackupFilesDir, and the password array is zeroed in finally
        // whether or not the open succeeds.
        db = try {
            SQLiteDatabase.openOrCreateDatabase(File(context.noBackupFilesDir, "teldara.db"), password, null, null)
        } finally {
            password.fill(0)
        }
        // SQLite leaves foreign keys off per connection by default; turning them on enforces the
        // REFERENCES rules and makes the ON DELETE CASCADE clauses work, which is why deletes
        // throughout run photos, then points, then sessions.
        db.execSQL("PRAGMA foreign_keys=ON")
        db.rawQuery("PRAGMA journal_mode=WAL", emptyArray()).use { if (!it.moveToFirst() || !it.getString(0).equals("wal", true)) error("WAL_UNAVAILABLE") }
        // The transaction begun here wraps every migration step, so a crash mid-upgrade leaves the
        // starting version number and schema.
        db.execSQL("PRAGMA synchronous=FULL"); db.beginTransaction()
        try {
            // The version is read once, so every block below compares against the starting value:
            // a new database at 0 runs all steps in order, and an archive at 5 runs only steps 6,
            // 7 and 8.
            val version = db.version
            // A schema written by a later build is refused rather than opened.
            check(version <= 8) { "NEWER_DATABASE_VERSION" }
            if (version == 0) {
                // Version 1 tables; steps 2 to 6 extend them and step 7 drops and rebuilds the
                // session tables.
                db.execSQL("CREATE TABLE settings(key TEXT PRIMARY KEY, value TEXT NOT NULL)")
                db.execSQL("CREATE TABLE sessions(id TEXT PRIMARY KEY, params TEXT NOT NULL, kind TEXT NOT NULL CHECK(kind IN ('TEAM','SOLO')), status TEXT NOT NULL CHECK(status IN ('ACTIVE','COMPLETED')), created_at INTEGER NOT NULL, completed_at INTEGER)")
                // Partial unique index: any number of COMPLETED rows, but at most one ACTIVE row,
                // so a second startSession fails on insert even if the active() check were
                // bypassed.
                db.execSQL("CREATE UNIQUE INDEX one_active_session ON sessions(status) WHERE status='ACTIVE'")
                db.execSQL("CREATE TABLE points(id TEXT PRIMARY KEY, session_id TEXT NOT NULL REFERENCES sessions(id), latitude REAL NOT NULL, longitude REAL NOT NULL, accuracy REAL NOT NULL, policy TEXT NOT NULL, cancelled INTEGER NOT NULL DEFAULT 0)")
                db.execSQL("CREATE TABLE photos(id TEXT PRIMARY KEY, point_id TEXT NOT NULL REFERENCES points(id), captured_wall INTEGER NOT NULL, captured_elapsed INTEGER NOT NULL, boot_id TEXT NOT NULL, last_seen_wall INTEGER NOT NULL, state TEXT NOT NULL, transmitted INTEGER NOT NULL DEFAULT 0, ready_at INTEGER, layers TEXT NOT NULL DEFAULT '{}', version INTEGER NOT NULL DEFAULT 1)")
                db.execSQL("CREATE TABLE outbox(id TEXT PRIMARY KEY, entity_id TEXT NOT NULL, kind TEXT NOT NULL, payload TEXT NOT NULL, state TEXT NOT NULL DEFAULT 'PENDING', attempts INTEGER NOT NULL DEFAULT 0)")
                db.execSQL("CREATE TABLE pending_deletes(photo_id TEXT PRIMARY KEY)")
                db.version = 1
            }
            if (version < 2) { db.execSQL("ALTER TABLE photos ADD COLUMN cleaned INTEGER NOT NULL DEFAULT 0"); db.version = 2 }
            if (version < 3) {
                db.execSQL("ALTER TABLE sessions ADD COLUMN fully_synced_at INTEGER")
                // Reads the settings table inside the same transaction; on a new database no
                // profile exists yet and nothing is written.
                val profile = setting("profile")?.let(::JSONObject)
                // team_notice_device is stored only for a TEAM profile with a non-blank device id
                // when team sessions already exist.
                if (profile != null && profile.optString("kind") == "TEAM" && profile.optString("device_id").isNotBlank() && count("SELECT count(*) FROM sessions WHERE kind='TEAM'") > 0) setSetting("team_notice_device", profile.getString("device_id"))
                db.version = 3
            }
            if (version < 4) { db.execSQL("ALTER TABLE photos ADD COLUMN capture_context TEXT NOT NULL DEFAULT '{}'"); db.version = 4 }
            if (version < 5) {
                db.execSQL("ALTER TABLE points ADD COLUMN floor INTEGER")
                db.execSQL("ALTER TABLE points ADD COLUMN hidden INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE photos ADD COLUMN replaces_id TEXT")
                db.execSQL("ALTER TABLE photos ADD COLUMN is_current INTEGER NOT NULL DEFAULT 1")
                db.execSQL("CREATE TABLE point_purges(id TEXT PRIMARY KEY, state TEXT NOT NULL, created_at INTEGER NOT NULL)")
                db.execSQL("CREATE TABLE work_notices(id TEXT PRIMARY KEY, kind TEXT NOT NULL, entity TEXT NOT NULL, title TEXT NOT NULL, important INTEGER NOT NULL, created_at INTEGER NOT NULL, seen INTEGER NOT NULL DEFAULT 0)")
                val floors = mutableListOf<Pair<String, Int>>()
                // Photos are read oldest first by capture time, then rowid, and the seen set keeps
                // the floor only from the first photo per point whose frame has a non-null floor.
                // Rows with no frame or a null floor are skipped without marking the point as
                // seen.
                db.rawQuery("SELECT p.id,f.capture_context FROM points p JOIN photos f ON f.point_id=p.id ORDER BY f.captured_wall,f.rowid", emptyArray()).use { q -> val seen = mutableSetOf<String>(); while (q.moveToNext()) { val frame = JSONObject(q.getString(1)).optJSONObject("frame") ?: continue; if (!frame.has("floor") || frame.isNull("floor")) continue; val point = q.getString(0); if (seen.add(point)) floors += q.getString(0) to frame.getInt("floor") } }
                // The updates run after the cursor is closed rather than while iterating it.
                floors.forEach { (point, floor) -> db.execSQL("UPDATE points SET floor=? WHERE id=?", arrayOf(floor, point)) }
                db.version = 5
            }
            if (version < 6) {
                db.execSQL("ALTER TABLE sessions ADD COLUMN test_name TEXT NOT NULL DEFAULT ''")
                db.execSQL("CREATE TABLE photo_history(id INTEGER PRIMARY KEY AUTOINCREMENT,photo_id TEXT NOT NULL REFERENCES photos(id) ON DELETE CASCADE,stage TEXT NOT NULL,at INTEGER NOT NULL,error TEXT NOT NULL DEFAULT '')")
                db.execSQL("CREATE INDEX photo_history_photo ON photo_history(photo_id,id)")
                db.execSQL("CREATE TABLE test_marks(id TEXT PRIMARY KEY,body TEXT NOT NULL,created_at INTEGER NOT NULL)")
                db.version = 6
            }
            if (version < 7) {
                // Schema 7 rebuilds the session tables; the old photo files are queued for deletion.
                db.execSQL("INSERT OR IGNORE INTO pending_deletes(photo_id) SELECT id FROM photos")
                // Child tables are dropped before their parents; with foreign keys on, a drop
                // first deletes the rows and those deletes are checked.
                listOf("photo_history", "photos", "points", "sessions").forEach { db.execSQL("DROP TABLE $it") }
                // Surviving tables are emptied, since their rows refer to ids that no longer
                // exist.
                listOf("outbox", "point_purges", "work_notices", "test_marks").forEach { db.execSQL("DELETE FROM $it") }
                // An upgraded archive loses all settings, including the profile; a database at 0
                // has none to clear.
                if (version > 0) db.execSQL("DELETE FROM settings")
                db.execSQL("CREATE TABLE sessions(id TEXT PRIMARY KEY,params TEXT NOT NULL,kind TEXT NOT NULL CHECK(kind IN ('TEAM','SOLO')),status TEXT NOT NULL CHECK(status IN ('ACTIVE','COMPLETED')),created_at INTEGER NOT NULL,completed_at INTEGER,fully_synced_at INTEGER,test_name TEXT NOT NULL DEFAULT '')")
                db.execSQL("CREATE UNIQUE INDEX one_active_session ON sessions(status) WHERE status='ACTIVE'")
                // Coordinates and accuracy become nullable so entrance points without GPS and
                // purged points fit; number is unique within a session.
                db.execSQL("CREATE TABLE points(id TEXT PRIMARY KEY,session_id TEXT NOT NULL REFERENCES sessions(id),latitude REAL,longitude REAL,accuracy REAL,policy TEXT NOT NULL,cancelled INTEGER NOT NULL DEFAULT 0,floor INTEGER,hidden INTEGER NOT NULL DEFAULT 0,number INTEGER NOT NULL,UNIQUE(session_id,number))")
                // file_id separates a photo's row id from the vault file holding its bytes, so an
                // edit can write a new file while the row id stays the same.
                db.execSQL("CREATE TABLE photos(id TEXT PRIMARY KEY,point_id TEXT NOT NULL REFERENCES points(id),captured_wall INTEGER NOT NULL,captured_elapsed INTEGER NOT NULL,boot_id TEXT NOT NULL,last_seen_wall INTEGER NOT NULL,state TEXT NOT NULL,transmitted INTEGER NOT NULL DEFAULT 0,ready_at INTEGER,layers TEXT NOT NULL DEFAULT '{}',version INTEGER NOT NULL DEFAULT 1,cleaned INTEGER NOT NULL DEFAULT 0,capture_context TEXT NOT NULL DEFAULT '{}',replaces_id TEXT,is_current INTEGER NOT NULL DEFAULT 1,file_id TEXT NOT NULL,edited INTEGER NOT NULL DEFAULT 0)")
                db.execSQL("CREATE TABLE photo_history(id INTEGER PRIMARY KEY AUTOINCREMENT,photo_id TEXT NOT NULL REFERENCES photos(id) ON DELETE CASCADE,stage TEXT NOT NULL,at INTEGER NOT NULL,error TEXT NOT NULL DEFAULT '')")
                db.execSQL("CREATE INDEX photo_history_photo ON photo_history(photo_id,id)")
                // One delivery row per session, removed with it by cascade; command is unique
                // across all sessions.
                db.execSQL("CREATE TABLE session_deliveries(session_id TEXT PRIMARY KEY REFERENCES sessions(id) ON DELETE CASCADE,command TEXT NOT NULL UNIQUE,payload TEXT NOT NULL,state TEXT NOT NULL,response TEXT NOT NULL DEFAULT '{}',ack_at INTEGER,last_poll INTEGER NOT NULL DEFAULT 0)")
                db.version = 7
            }
            // Version 8 adds local notification dismissal; the historical records stay.
            if (version < 8) {
                // hidden is separate from seen, so dismissNotice and hideReadNotices drop items
                // from the list without deleting their rows.
                db.execSQL("ALTER TABLE work_notices ADD COLUMN hidden INTEGER NOT NULL DEFAULT 0")
                db.version = 8
            }
            // Only reached when every step succeeded; otherwise endTransaction rolls all of them
            // back together.
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
        // Runs on every open, so a revocation cleanup or file removal cut short by a crash is
        // finished now.
        resumeRevocationCleanup()
        collectDeletedFiles()
    }

    /**
     * Wipes all local data and runs install inside the same transaction, so if install throws, the
     * old rows and the revoked profile remain.
     */
    @Synchronized fun replaceRevokedProfile(install: () -> Unit) {
        // Any outstanding revocation cleanup is completed before the wipe.
        resumeRevocationCleanup()
        // A missing profile reads as an empty object and fails with PROFILE_NOT_REVOKED.
        check(JSONObject(setting("profile") ?: "{}").optString("state") == "REVOKED") { "PROFILE_NOT_REVOKED" }
        // Read before the wipe so the reminder for that session can be finished afterwards.
        val previous = active()?.getString("id")
        db.beginTransaction()
        try {
            // Every photo file is queued before its row disappears; the files are removed after
            // commit by collectDeletedFiles.
            db.execSQL("INSERT OR IGNORE INTO pending_deletes(photo_id) SELECT file_id FROM photos")
            // Children go before parents so the foreign-key checks pass; settings are cleared
            // last, old profile included, and install then writes inside the same transaction.
            listOf("photo_history", "photos", "session_deliveries", "points", "sessions", "outbox", "point_purges", "work_notices", "test_marks", "settings").forEach { db.execSQL("DELETE FROM $it") }
            install()
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
        // IdleReminder.finish is called for the previously active session only after the wipe has
        // committed.
        previous?.let { IdleReminder.finish(context, this, it) }
        collectDeletedFiles()
    }

    /**
     * Pairs wall time, time since boot and the global boot count as text; when the boot count
     * setting is absent the default 0 is used.
     */
    fun sample(): ClockSample { val resolver=context.contentResolver; val boot=Settings.Global.getInt(resolver,Settings.Global.BOOT_COUNT,0); return ClockSample(System.currentTimeMillis(),SystemClock.elapsedRealtime(),boot.toString()) }
    /**
     * A missing key gives null; callers treat a null profile either as an empty object or as
     * ACTIVATION_REQUIRED.
     */
    @Synchronized fun setting(key:String): String? = db.rawQuery("SELECT value FROM settings WHERE key=?", arrayOf(key)).use { if(it.moveToFirst()) it.getString(0) else null }
    /**
     * Upsert: inserts the key or overwrites its value in one statement.
     */
    @Synchronized fun setSetting(key:String,value:String) { db.execSQL("INSERT INTO settings(key,value) VALUES(?,?) ON CONFLICT(key) DO UPDATE SET value=excluded.value", arrayOf(key,value)) }
    /**
     * The partial unique index allows at most one matching row; params are parsed back into JSON.
     */
    @Synchronized fun active(): JSONObject? = db.rawQuery("SELECT id,params,kind,status FROM sessions WHERE status='ACTIVE'", emptyArray()).use { if(!it.moveToFirst()) null else JSONObject().put("id",it.getString(0)).put("params",JSONObject(it.getString(1))).put("kind",it.getString(2)).put("status",it.getString(3)) }
    /**
     * Meant for count(*) queries, which return exactly one row.
     */
    private fun count(sql:String,args:Array<String> = emptyArray()) = db.rawQuery(sql,args).use { it.moveToFirst(); it.getInt(0) }
    /**
     * Outbox rows start PENDING with zero attempts through the column defaults; the payload is
     * stored as JSON text.
     */
    private fun event(entity:String,kind:String,payload:JSONObject) { db.execSQL("INSERT INTO outbox(id,entity_id,kind,payload) VALUES(?,?,?,?)", arrayOf(UUID.randomUUID().toString(),entity,kind,payload.toString())) }

    /**
     * Validates and normalises the parameters in place, then inserts the single ACTIVE session and
     * returns its new id.
     */
    @Synchronized fun startSession(params: JSONObject): String {
        // Fails when a session is already active or when no profile is stored yet.
        check(active()==null) { "SESSION_ALREADY_ACTIVE" }; val profile=JSONObject(setting("profile") ?: error("ACTIVATION_REQUIRED"))
        // mode must be STREET or ENTRANCE and maxPhotos 1 to 3; a missing key throws from the JSON
        // getter.
        require(params.getString("mode") in listOf("STREET","ENTRANCE") && params.getInt("maxPhotos") in 1..3)
        // A missing addressSource defaults to CATALOG and is written back, so later readers see it
        // explicitly.
        val addressSource=params.optString("addressSource","CATALOG")
        require(addressSource in listOf("CATALOG","FREEFORM"))
        val freeform=addressSource=="FREEFORM"
        params.put("addressSource",addressSource)
        // Each field is trimmed and stored back, missing ones as empty text; more than 160
        // characters or any character below code 32 fails with INVALID_SESSION_TEXT.
        listOf("city","refinement","material","locationComment").forEach { key -> val value=params.optString(key,"").trim(); require(value.length<=160 && value.none { it.code<32 }) { "INVALID_SESSION_TEXT" }; params.put(key,value) }
        if (freeform) {
            // Free-form addressing is street-only and carries no catalogue fields.
            require(params.getString("mode")=="STREET")
            // A free-form session may not carry an omission reason, any catalogue text field or
            // any catalogue id.
            require(!params.has("refinementOmission") || params.isNull("refinementOmission"))
            listOf("city","refinement","address","entrance").forEach { key -> require(params.optString(key,"").isBlank()) }
            listOf("cityId","refinementId","materialId").forEach { key -> require(!params.has(key) || params.isNull(key)) }
        } else {
            // Catalogue sessions need a non-blank city and material.
            listOf("city","material").forEach { require(params.getString(it).isNotBlank()) }
            // A blank refinement is allowed only with an explicit omission reason and a catalogue city.
            val refinementOmission=params.optString("refinementOmission","")
            // Example: NOT_FOUND with refinement blank and a cityId set passes; the same with a
            // refinementId present, or with no cityId, fails.
            if (refinementOmission.isNotEmpty()) {
                require(refinementOmission in listOf("EMPTY_CATALOG","NOT_FOUND"))
                require(params.optString("refinement").isBlank() && (!params.has("refinementId") || params.isNull("refinementId")))
                require(!params.optString("cityId").isNullOrBlank() && !params.isNull("cityId"))
            } else require(params.getString("refinement").isNotBlank())
            // The location comment is accepted only in free-form sessions.
            require(params.optString("locationComment").isBlank())
        }
        // Free-form sessions may leave weight out or null; otherwise weight must be finite and in
        // the range above 0 up to 1e9. Example: 2.5 passes, while 0.0 or NaN fails.
        require((freeform && (!params.has("weight") || params.isNull("weight"))) || (params.getDouble("weight").isFinite() && params.getDouble("weight")>0.0 && params.getDouble("weight")<=1_000_000_000.0))
        // Entrance sessions need both an address and an entrance.
        if(params.getString("mode")=="ENTRANCE") require(params.getString("address").isNotBlank() && params.getString("entrance").isNotBlank())
        // The crosshair code must be one of the listed values; the lease check then runs, and the
        // profile's GPS threshold (8 when absent), policy version and, for team profiles, display
        // name are copied into params so the session keeps them if the profile changes later.
        require(params.getInt("crosshair") in listOf(-1, 0, 1, 2, 3, 5)); checkCaptureAllowed(profile); params.put("unit", "шт").put("captureRulesVersion", 3).put("photoLayout", PreparedPhotoRenderer.layout(params.optJSONObject("photoLayout"))).put("nickname", if(profile.getString("kind")=="TEAM") profile.optString("display_name") else "").put("gpsThreshold",profile.optDouble("gps_accuracy_m",8.0)).put("profileVersion",profile.optInt("policy_version",1))
        // The creation time comes from the same kind of clock sample that captures use.
        val id=UUID.randomUUID().toString(); val t=sample()
        db.beginTransaction()
        try {
            // The kind is taken from the profile at start and kept for the session's life.
            db.execSQL("INSERT INTO sessions(id,params,kind,status,created_at) VALUES(?,?,?,'ACTIVE',?)",arrayOf(id,params.toString(),profile.getString("kind"),t.wallMs))
            // The optional test_name setting tags the session; when absent the name is empty.
            val testName=setting("test_name"); db.execSQL("UPDATE sessions SET test_name=? WHERE id=?",arrayOf(testName ?: "",id))
            // The parameters are remembered for the next session form and the camera selection
            // starts empty; both writes commit together with the insert.
            setSetting("previous_session_params",params.toString()); setSetting("camera_point_$id",""); db.setTransactionSuccessful()
        } finally { db.endTransaction() }
        return id
    }

    // Raises the stored clock high-water mark and rejects capture outside the profile's lease.
    private fun checkCaptureAllowed(profile: JSONObject) {
        val time = sample()
        // The lease is built from the profile's lease sample and the larger of lease_wall and the
        // stored high-water mark.
        val lease = Lease(ClockSample(profile.getLong("lease_wall"), profile.getLong("lease_elapsed"), profile.getString("lease_boot")), max(profile.getLong("lease_wall"), setting("clock_high_water")?.toLongOrNull() ?: 0L))
        val highWater = max(profile.getLong("lease_wall"), setting("clock_high_water")?.toLongOrNull() ?: 0L)
        // Example: lease_wall 1000, stored mark 5000 and now 4000 keep the mark at 5000; now 9000
        // raises it to 9000. The mark is written before the check, so it moves forward even when
        // capture is refused.
        setSetting("clock_high_water", max(highWater, time.wallMs).toString())
        // An absent state counts as ACTIVE and an absent parent_blocked as not blocked; an unknown
        // state name throws from valueOf.
        check(lease.canCapture(time, DeviceState.valueOf(profile.optString("state", "ACTIVE")), !profile.optBoolean("parent_blocked", false))) { "CAPTURE_LEASE_BLOCKED" }
    }

    /**
     * Checks a fix against the session's placement rules without writing anything; saveCapture
     * calls it again under the lock.
     */
    @Synchronized fun preflight(fix: GeoFix?, pointId:String?, reason:String?): CaptureCheck {
        val session=active() ?: error("NO_ACTIVE_SESSION")
        val params=session.getJSONObject("params"); val mode=CaptureMode.valueOf(params.getString("mode"))
        // Entrance sessions return at once without reading the fix or the stored points.
        if(mode==CaptureMode.ENTRANCE) return CaptureCheck(null,mode,pointId!=null,null,params.getDouble("gpsThreshold"),null,null)
        // Street capture without a fix fails with GPS_WAIT so the caller can wait and retry.
        if(fix==null) error("GPS_WAIT")
        val points=mutableListOf<Anchor>(); var selected:GeoFix?=null
        // Every non-cancelled point of the session becomes an anchor, and the requested point's
        // stored coordinates are kept as the selected fix.
        db.rawQuery("SELECT id,latitude,longitude,accuracy FROM points WHERE session_id=? AND cancelled=0", arrayOf(session.getString("id"))).use { q -> while(q.moveToNext()) { val candidate=GeoFix(q.getDouble(1),q.getDouble(2),q.getDouble(3)); points += Anchor(candidate); if(q.getString(0)==pointId) selected=candidate } }
        // A point id that is unknown, cancelled or from another session leaves selected null and
        // fails.
        check(pointId==null || selected!=null) { "POINT_UNAVAILABLE" }
        // Team sessions follow the profile's distance_enabled flag and solo sessions their own
        // params; both default to true.
        val distanceEnabled=JSONObject(setting("profile") ?: error("ACTIVATION_REQUIRED")).let { if(session.getString("kind")=="TEAM") it.optBoolean("distance_enabled",true) else params.optBoolean("distance_enabled",true) }
        // A new point skips the distance rule when it was marked manual beforehand.
        val manualNext=pointId==null && setting("manual_next_${session.getString("id")}")=="true"
        // The decision combines the session's threshold, mode and photo limit with this fix, the
        // selected point, every anchor and the two flags.
        return checkCapturePosition(SessionPolicy(params.getDouble("gpsThreshold"),mode,params.getInt("maxPhotos")),fix,selected,points,distanceEnabled,manualNext)
    }

    /**
     * Saves one photo as a new point, an extra photo of a point, or a replacement, in one
     * transaction. The rendered file is written before its rows, so if anything later fails the
     * rollback leaves it unreferenced and collectDeletedFiles in finally removes it.
     */
    @Synchronized fun saveCapture(jpeg: ByteArray, fix: GeoFix?, pointId:String?, gpsReason:String?, replaceId:String?=null, frame:JSONObject=JSONObject(), reuseOriginalGps:Boolean=false, normalizedBitmap:Bitmap?=null): JSONObject {
        db.beginTransaction()
        try {
        val session=active() ?: error("NO_ACTIVE_SESSION"); val sessionId=session.getString("id"); val params=session.getJSONObject("params")
        // ManualDelivery decides whether the session may still change; saveCapture, manualReason
        // and editablePhoto all ask it first.
        ManualDelivery(this).requireMutable(sessionId)
        // The lease check runs on every capture, not only at session start.
        checkCaptureAllowed(JSONObject(setting("profile") ?: error("ACTIVATION_REQUIRED")))
        val entrance=params.getString("mode")=="ENTRANCE"
        // A new point needs every earlier manual point to have its reason.
        if(pointId==null) requireManualReasons(sessionId)
        // Street photos repeat preflight inside the transaction and throw its result when it
        // carries a code; entrance photos must arrive without a fix.
        if (!entrance) { val position=preflight(fix,pointId,null); if(position.code!=null) throw CapturePositionException(position) }
        else check(fix==null) { "ENTRANCE_HAS_NO_GPS" }
        // A retake starts from the replaced photo's context; captureContext fails when that photo
        // is no longer current or its session is not active.
        val source=if(replaceId==null) null else captureContext(replaceId)
        // A replacement must name a current, untransmitted photo of the given point; with no
        // pointId the match is against an empty id and fails.
        val replacable=replaceId==null || count("SELECT count(*) FROM photos WHERE id=? AND point_id=? AND is_current=1 AND transmitted=0", arrayOf(replaceId, pointId ?: ""))==1
        check(replacable) { "PHOTO_UNAVAILABLE" }
        // An entrance session holds at most four non-cancelled points: a new one is allowed while
        // 0 to 3 exist.
        if(pointId==null) check(!entrance || count("SELECT count(*) FROM points WHERE session_id=? AND cancelled=0", arrayOf(sessionId)) < 4) { "ENTRANCE_SLOT_LIMIT" }
        else {
            check(count("SELECT count(*) FROM points WHERE id=? AND session_id=? AND cancelled=0", arrayOf(pointId, sessionId))==1) { "POINT_UNAVAILABLE" }
            // Extra photos stop at maxPhotos current ones; a replacement is exempt because it
            // removes the photo it replaces.
            if (replaceId == null) check(count("SELECT count(*) FROM photos WHERE point_id=? AND is_current=1", arrayOf(pointId)) < params.getInt("maxPhotos")) { "POINT_PHOTO_LIMIT" }
        }
        // A new point gets a fresh id here; one sample supplies elapsed time, boot id and
        // last-seen time for the row.
        val t=sample(); val photoId=UUID.randomUUID().toString(); val targetPointId=pointId ?: UUID.randomUUID().toString()
        // For a new point the manual flag comes from the pending setting; an existing point keeps
        // the flag stored in its policy.
        val manualAllowed=if(pointId==null) setting("manual_next_$sessionId")=="true" else JSONObject(db.rawQuery("SELECT policy FROM points WHERE id=?", arrayOf(pointId)).use { it.moveToFirst(); it.getString(0) }).optBoolean("manual")
        check(!(entrance && manualAllowed)) { "ENTRANCE_HAS_NO_MANUAL_MODE" }
        // The frame is a copy of the replaced photo's frame or the caller's, with crosshair and
        // style falling back to session, then built-in values. shutterAt and photoLayout are
        // removed, and the GPS source, fix time and original capture time are set: a retake
        // reusing the original GPS keeps the original frame's times, otherwise the live fix time
        // and this shutter time are used.
        val capturedAt=frame.optLong("shutterAt", t.wallMs); val captureFrame=JSONObject((source?.getJSONObject("frame") ?: frame).toString()).also { f -> f.put("crosshair",f.optInt("crosshair",params.getInt("crosshair"))); f.put("crosshairStyle",f.optJSONObject("crosshairStyle") ?: params.optJSONObject("crosshairStyle") ?: JSONObject().put("color","#B9FF23").put("size",1).put("thickness",1).put("opacity",1).put("outline",true)) }.also { require(it.getInt("crosshair") in listOf(-1,0,1,2,3,5)) }.apply { remove("shutterAt"); remove("photoLayout"); put("gpsSource",if(entrance) "NONE" else if(reuseOriginalGps) "ORIGINAL_FRAME" else "LIVE"); put("gpsFixedAt",if(entrance) JSONObject.NULL else if(reuseOriginalGps) source!!.getJSONObject("frame").getLong("gpsFixedAt") else frame.getLong("gpsFixedAt")); put("originalCapturedAt",if(reuseOriginalGps) source!!.getJSONObject("frame").getLong("originalCapturedAt") else capturedAt) }
        // Entrance frames need a floor from -99 to 999 matching the point's stored floor; street
        // frames get a null floor. For street shots the fix may be at most 15 s older than the
        // original capture, and a reused-GPS retake must come within 30 s of it. Example: fix at
        // 10_000 and capture at 22_000 give age 12_000 and pass; a retake at 55_000 gives 33_000
        // and fails with RETAKE_EXPIRED.
        if(entrance){require(captureFrame.has("floor") && !captureFrame.isNull("floor")) { "FLOOR_REQUIRED" }; require(captureFrame.getInt("floor") in -99..999); checkFloor(pointId,captureFrame.getInt("floor"))} else captureFrame.put("floor",JSONObject.NULL); if(!entrance){val origin=captureFrame.getLong("originalCapturedAt"); val gpsAgeAtShutter=origin-captureFrame.getLong("gpsFixedAt"); check(gpsAgeAtShutter in 0..15_000){"GPS_STALE"}; if(reuseOriginalGps) check(capturedAt-origin in 0..30_000){"RETAKE_EXPIRED"}}
        // The policy records threshold, distance flag, manual override and capture time; the
        // reason starts empty and is filled in later by manualReason.
        val teamProfile=JSONObject(setting("profile")!!); val distanceEnabled=if(session.getString("kind")=="TEAM") teamProfile.optBoolean("distance_enabled",true) else params.optBoolean("distance_enabled",true); val policy=JSONObject().put("gpsThreshold",params.getDouble("gpsThreshold")).put("distanceEnabled",distanceEnabled).put("override",if(manualAllowed) "DISTANCE_RULE" else "NONE").put("reason","").put("capturedAt",capturedAt)
        // Missing fix values are stored as JSON null, which is what entrance photos always get.
        val baseContext=JSONObject().put("latitude",fix?.latitude ?: JSONObject.NULL).put("longitude",fix?.longitude ?: JSONObject.NULL).put("accuracy",fix?.accuracyM ?: JSONObject.NULL).put("policy",policy).put("frame",captureFrame)
            // A retake keeps the layout of the photo it replaces.
            val layout=PreparedPhotoRenderer.layout(source?.optJSONObject("image")?.optJSONObject("layout") ?: frame.optJSONObject("photoLayout") ?: params.optJSONObject("photoLayout"))
            // A pre-decoded bitmap is rendered directly; otherwise the renderer works from the
            // JPEG bytes.
            val rendered=if(normalizedBitmap==null) PreparedPhotoRenderer.render(jpeg,params,baseContext,layout) else PreparedPhotoRenderer.renderBitmap(normalizedBitmap,params,baseContext,layout)
            baseContext.put("image",rendered.image)
        // The file is named by the photo id, and the row below stores the same value as file_id.
        vault.writePhoto(photoId,rendered.bytes)
        if(pointId==null){
         // Numbers continue from the highest existing number in the session. Example: points 1, 2
         // and 5 give 6; if point 6 is later deleted, the next new point is 6 again.
         val number=db.rawQuery("SELECT COALESCE(MAX(number),0)+1 FROM points WHERE session_id=?", arrayOf(sessionId)).use { it.moveToFirst(); it.getInt(0) }
         // The stored policy adds the manual flag, and the pending setting is reset so only this
         // one point becomes manual.
         val storedPolicy=JSONObject(policy.toString()).put("manual",manualAllowed); db.execSQL("INSERT INTO points(id,session_id,latitude,longitude,accuracy,policy,floor,number) VALUES(?,?,?,?,?,?,?,?)",arrayOf(targetPointId,sessionId,fix?.latitude,fix?.longitude,fix?.accuracyM,storedPolicy.toString(),if(entrance) captureFrame.getInt("floor") else null,number)); setSetting("manual_next_$sessionId","false")
        }
        // The replaced photo's row is removed now; its file is queued for deletion.
        if(replaceId!=null){ db.execSQL("INSERT OR IGNORE INTO pending_deletes(photo_id) SELECT file_id FROM photos WHERE id=?",arrayOf(replaceId)); db.execSQL("DELETE FROM photos WHERE id=?",arrayOf(replaceId)) }
        // New photos start as LOCAL and untransmitted, current through the column default, with
        // the shutter time as capture time.
        db.execSQL("INSERT INTO photos(id,point_id,captured_wall,captured_elapsed,boot_id,last_seen_wall,state,capture_context,file_id) VALUES(?,?,?,?,?,?,'LOCAL',?,?)",arrayOf(photoId,targetPointId,capturedAt,t.elapsedMs,t.bootId,t.wallMs,baseContext.toString(),photoId))
        TestDiagnostics(this).trace(photoId,"SAVED")
        // The camera stays on this point while it has room. Example: with maxPhotos 3, two current
        // photos keep it selected and a third clears the selection.
        setSetting("camera_point_$sessionId", if(count("SELECT count(*) FROM photos WHERE point_id=? AND is_current=1", arrayOf(targetPointId)) < params.getInt("maxPhotos")) targetPointId else "")
        // The result carries the final frame and image description so the caller can show exactly
        // what was stored.
        db.setTransactionSuccessful(); return JSONObject().put("photoId",photoId).put("pointId",targetPointId).put("capturedAt",capturedAt).put("frame",captureFrame).put("image",rendered.image)
        } finally { db.endTransaction(); collectDeletedFiles() }
    }

    // Every manual point of the session must have a reason.
    fun requireManualReasons(session:String) = db.rawQuery("SELECT policy FROM points WHERE session_id=? AND cancelled=0",arrayOf(session)).use { while(it.moveToNext()){ val policy=JSONObject(it.getString(0)); check(!policy.optBoolean("manual") || policy.optString("reason").isNotBlank()) { "MANUAL_REASON_REQUIRED" } } }
    // Marks the next new street point as manual; allowed only while no point is selected.
    @Synchronized fun manualPoint(enabled:Boolean) { val session=active() ?: error("NO_ACTIVE_SESSION"); check(session.getJSONObject("params").getString("mode")=="STREET") { "STREET_ONLY" }; check(setting("camera_point_${session.getString("id")}").isNullOrEmpty()) { "NEW_POINT_ONLY" }; setSetting("manual_next_${session.getString("id")}",enabled.toString()) }
    /**
     * Lists points still marked manual with a blank reason, by id and number.
     */
    @Synchronized fun pendingManualReasons(session:String): JSONArray = JSONArray().also { out -> db.rawQuery("SELECT id,number,policy FROM points WHERE session_id=? AND cancelled=0",arrayOf(session)).use { while(it.moveToNext()){ val p=JSONObject(it.getString(2)); if(p.optBoolean("manual") && p.optString("reason").isBlank()) out.put(JSONObject().put("id",it.getString(0)).put("number",it.getInt(1))) } } }
    /**
     * The trimmed reason must be 1 to 500 characters, so a whitespace-only reason fails.
     */
    @Synchronized fun manualReason(point:String,reason:String) {
        // The reason can change only while the point's session is still mutable.
        require(reason.trim().length in 1..500)
        db.beginTransaction()
        try {
            // The point must exist and not be cancelled; its session and parsed policy are read
            // together.
            val (session,policy)=db.rawQuery("SELECT session_id,policy FROM points WHERE id=? AND cancelled=0",arrayOf(point)).use { if(!it.moveToFirst()) error("POINT_UNAVAILABLE"); it.getString(0) to JSONObject(it.getString(1)) }
            ManualDelivery(this).requireMutable(session); check(policy.optBoolean("manual")) { "POINT_NOT_MANUAL" }; policy.put("reason",reason.trim())
            // The whole policy JSON is rewritten with the reason in it.
            db.execSQL("UPDATE points SET policy=? WHERE id=?",arrayOf(policy.toString(),point)); db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }
    // Floor stored for the point, or null when none is set.
    @Synchronized fun pointFloor(point:String?): Int? = point?.let { db.rawQuery("SELECT floor FROM points WHERE id=? AND cancelled=0",arrayOf(it)).use { q -> if(q.moveToFirst() && !q.isNull(0)) q.getInt(0) else null } }
    /**
     * No stored floor, or no point at all, accepts any floor; otherwise the floor must match
     * exactly.
     */
    @Synchronized fun checkFloor(point:String?,floor:Int?) { pointFloor(point)?.let { check(floor==it) { "POINT_FLOOR_LOCKED" } } }
    /**
     * Expired, deleting or non-current photos, and photos on cancelled points or outside the
     * active session, fail with PHOTO_UNAVAILABLE.
     */
    @Synchronized fun captureContext(photoId:String): JSONObject = db.rawQuery("SELECT f.capture_context,f.transmitted,f.replaces_id,f.state FROM photos f JOIN points p ON p.id=f.point_id JOIN sessions s ON s.id=p.session_id WHERE f.id=? AND f.is_current=1 AND p.cancelled=0 AND s.status='ACTIVE' AND f.state NOT IN ('EXPIRED','DELETING')",arrayOf(photoId)).use {
        check(it.moveToFirst()) { "PHOTO_UNAVAILABLE" }
        // replacementPending is true only for a transmitted photo that replaced another and has
        // not reached READY.
        JSONObject(it.getString(0)).put("transmitted", it.getInt(1)==1).put("replacesId", if(it.isNull(2)) "" else it.getString(2)).put("replacementPending", it.getInt(1)==1 && !it.isNull(2) && it.getString(3)!="READY")
    }.also { check(it.has("frame")) { "RETAKE_EXPIRED" } }
    /**
     * With no active session the call changes nothing.
     */
    @Synchronized fun selectCameraPoint(id:String?) {
            val session=active() ?: return
        // A selected point must belong to the active session.
        if(!id.isNullOrEmpty()) check(count("SELECT count(*) FROM points WHERE id=? AND session_id=? AND cancelled=0", arrayOf(id,session.getString("id")))==1) { "POINT_UNAVAILABLE" }
        // Leaving the current point requires every manual reason to be filled in.
        if(id==null || id.isEmpty() || id!=setting("camera_point_${session.getString("id")}")) requireManualReasons(session.getString("id"))
        // A null id is stored the same way as an empty one, meaning no point is selected.
        setSetting("camera_point_${session.getString("id")}",id ?: "")
    }
    /**
     * The completion and the manual-reason check share one transaction, so a missing reason rolls
     * the completion back and the session stays active. Afterwards IdleReminder.finish runs and a
     * completed session holding no photos, delivery, purge or queued event is removed at once.
     */
    @Synchronized fun finishSession() { val s=active() ?: return; db.beginTransaction(); try{db.execSQL("UPDATE sessions SET status='COMPLETED', completed_at=? WHERE id=?",arrayOf(sample().wallMs,s.getString("id"))); requireManualReasons(s.getString("id")); db.setTransactionSuccessful()}finally{db.endTransaction()}; IdleReminder.finish(context,this,s.getString("id")); cleanupEmptySessions() }
    /**
     * Deletes one untransmitted photo with its file, its queued events and, when it was the last
     * photo, its point.
     */
    @Synchronized fun deleteBeforeTransmission(photoId:String) { db.beginTransaction(); try {
        // A revoked device may not delete photos.
        check(JSONObject(setting("profile") ?: "{}").optString("state")!="REVOKED") { "DEVICE_REVOKED" }
        // A missing photo fails the same way as a transmitted one, with PHOTO_ALREADY_TRANSMITTED.
        val pointId=db.rawQuery("SELECT point_id,transmitted FROM photos WHERE id=?",arrayOf(photoId)).use{check(it.moveToFirst() && it.getInt(1)==0){"PHOTO_ALREADY_TRANSMITTED"};it.getString(0)}
        // Deleting a replacement makes the photo it replaced current again.
        db.rawQuery("SELECT replaces_id FROM photos WHERE id=?",arrayOf(photoId)).use{if(it.moveToFirst() && !it.isNull(0)) db.execSQL("UPDATE photos SET is_current=1 WHERE id=? AND state NOT IN ('DELETING','EXPIRED')",arrayOf(it.getString(0)))}
        // Outbox rows for the photo go first, and its history rows follow the photo through ON
        // DELETE CASCADE. The point is deleted only when no photo row at all remains for it,
        // current or not, and the camera leaves it.
        db.execSQL("DELETE FROM outbox WHERE entity_id=?",arrayOf(photoId)); db.execSQL("INSERT OR IGNORE INTO pending_deletes(photo_id) SELECT file_id FROM photos WHERE id=?",arrayOf(photoId)); db.execSQL("DELETE FROM photos WHERE id=?",arrayOf(photoId)); if(count("SELECT count(*) FROM photos WHERE point_id=?",arrayOf(pointId))==0) { db.execSQL("UPDATE settings SET value='' WHERE key=(SELECT 'camera_point_'||session_id FROM points WHERE id=?) AND value=?",arrayOf(pointId,pointId)); db.execSQL("DELETE FROM points WHERE id=?",arrayOf(pointId)) }; db.setTransactionSuccessful()
    }finally{db.endTransaction()}; collectDeletedFiles() }

    /**
     * Deletes each vault file that is queued or no longer referenced by an uncleaned photo row;
     * files of cleaned photos therefore count as unreferenced. A queued id that is still
     * referenced fails with DELETE_REFERENCED_PHOTO, and each queue entry is removed as its file
     * goes.
     */
    @Synchronized fun collectDeletedFiles() { db.beginTransaction(); try{ val referenced=mutableSetOf<String>(); db.rawQuery("SELECT file_id FROM photos WHERE cleaned=0",emptyArray()).use{while(it.moveToNext()) referenced+=it.getString(0)}; val delete=mutableSetOf<String>(); db.rawQuery("SELECT photo_id FROM pending_deletes",emptyArray()).use{while(it.moveToNext()) delete+=it.getString(0)}; delete += vault.photoFiles()-referenced; delete.forEach{ check(it !in referenced) { "DELETE_REFERENCED_PHOTO" }; vault.deletePhoto(it); db.execSQL("DELETE FROM pending_deletes WHERE photo_id=?",arrayOf(it)) }; db.setTransactionSuccessful() }finally{db.endTransaction()} }

    /**
     * The three cleanups run first, so rows they remove never reach the UI.
     */
    @Synchronized fun snapshot(): JSONObject {
        resumeRevocationCleanup(); cleanupSentSessions(); cleanupEmptySessions()
        // Sessions come newest first, each with its delivery status or null.
        val sessions=JSONArray(); db.rawQuery("SELECT id,params,status,created_at,completed_at,fully_synced_at,kind FROM sessions ORDER BY created_at DESC",emptyArray()).use{ while(it.moveToNext()) sessions.put(JSONObject().put("id",it.getString(0)).put("params",JSONObject(it.getString(1))).put("status",it.getString(2)).put("createdAt",it.getLong(3)).put("completedAt",if(it.isNull(4)) JSONObject.NULL else it.getLong(4)).put("fullySyncedAt",if(it.isNull(5)) JSONObject.NULL else it.getLong(5)).put("kind",it.getString(6)).put("delivery",ManualDelivery(this).status(it.getString(0)) ?: JSONObject.NULL)) }
        // Hidden points are left out; cancelled points stay with their purge state, and the manual
        // flag and reason come from the stored policy.
        val points=JSONArray(); db.rawQuery("SELECT id,session_id,latitude,longitude,accuracy,cancelled,floor,(SELECT state FROM point_purges WHERE id=points.id),policy,number FROM points WHERE hidden=0 ORDER BY rowid",emptyArray()).use{while(it.moveToNext()) points.put(JSONObject().put("id",it.getString(0)).put("sessionId",it.getString(1)).put("latitude",if(it.isNull(2)) JSONObject.NULL else it.getDouble(2)).put("longitude",if(it.isNull(3)) JSONObject.NULL else it.getDouble(3)).put("accuracy",if(it.isNull(4)) JSONObject.NULL else it.getDouble(4)).put("manual",JSONObject(it.getString(8)).optBoolean("manual")).put("reason",JSONObject(it.getString(8)).optString("reason")).put("number",it.getInt(9)).put("cancelled",it.getInt(5)==1).put("floor",if(it.isNull(6)) JSONObject.NULL else it.getInt(6)).put("purgeState",if(it.isNull(7)) JSONObject.NULL else it.getString(7)))}
        // Only current photos of visible points are listed, oldest first; transfer comes from
        // SyncProgress and sync from the sync_photo_ setting, available turns false once the photo
        // is cleaned, and mutable is false for a revoked profile.
        val photos=JSONArray(); db.rawQuery("SELECT id,point_id,state,transmitted,captured_wall,layers,cleaned,captured_elapsed,boot_id,last_seen_wall,capture_context,replaces_id,edited,version FROM photos WHERE is_current=1 AND point_id IN (SELECT id FROM points WHERE hidden=0) ORDER BY captured_wall",emptyArray()).use{while(it.moveToNext()) photos.put(JSONObject().put("mutable",JSONObject(setting("profile") ?: "{}").optString("state")!="REVOKED").put("edited",it.getInt(12)==1).put("version",it.getInt(13)).put("image",JSONObject(it.getString(10)).optJSONObject("image") ?: JSONObject()).put("transfer",SyncProgress.json(it.getString(0)) ?: JSONObject.NULL).put("sync",setting("sync_photo_${it.getString(0)}")?.let(::JSONObject) ?: JSONObject()).put("replacesId",if(it.isNull(11)) JSONObject.NULL else it.getString(11)).put("frame",JSONObject(it.getString(10)).optJSONObject("frame") ?: JSONObject()).put("id",it.getString(0)).put("pointId",it.getString(1)).put("state",it.getString(2)).put("transmitted",it.getInt(3)==1).put("capturedAt",it.getLong(4)).put("layers",JSONObject(it.getString(5))).put("available",it.getInt(6)==0))}
        // idleReminder is true when a notice with id idle: plus the active session id exists.
        val current=active(); return JSONObject().put("unreadNotices",unreadNotices()).put("cameraPoint",current?.let { setting("camera_point_${it.getString("id")}") } ?: "").put("sessions",sessions).put("points",points).put("photos",photos).put("active",current ?: JSONObject.NULL).put("idleReminder",current != null && count("SELECT count(*) FROM work_notices WHERE id=?",arrayOf("idle:${current.getString("id")}"))>0).put("profileKind",JSONObject(setting("profile") ?: "{}").optString("kind")).put("profileState",JSONObject(setting("profile") ?: "{}").optString("state","ACTIVE")).put("syncError",setting("sync_error") ?: "")
    }

    /**
     * Only purge events are handed out, oldest first by rowid.
     */
    @Synchronized fun nextUploadEvent(): JSONObject? = db.rawQuery("SELECT id,entity_id,kind,payload FROM outbox WHERE kind='POINT_PURGED' ORDER BY rowid LIMIT 1",emptyArray()).use { if(!it.moveToFirst()) null else JSONObject().put("id",it.getString(0)).put("entity",it.getString(1)).put("kind",it.getString(2)).put("payload",JSONObject(it.getString(3))) }
    /**
     * Server status, purge acceptance and removal of the event commit together, so the event is
     * never left queued after its purge has moved to ACCEPTED.
     */
    @Synchronized fun acknowledgeUpload(event: JSONObject, status: JSONObject? = null) { db.beginTransaction(); try{ status?.let{recordServerStatus(event.getString("entity"),it)}; if(event.getString("kind")=="POINT_PURGED") db.execSQL("UPDATE point_purges SET state='ACCEPTED' WHERE id=?",arrayOf(event.getString("entity"))); db.execSQL("DELETE FROM outbox WHERE id=?",arrayOf(event.getString("id"))); db.setTransactionSuccessful() } finally { db.endTransaction() } }

    // Hands a server file status on to the session delivery.
    @Synchronized fun recordServerStatus(id:String,status:JSONObject) { ManualDelivery(this).fileReceived(id,status) }

    @Synchronized fun pendingReady(): List<String> = emptyList()
    /**
     * True while a delivery is due, a purge event is queued, or an accepted purge still awaits its
     * final status.
     */
    @Synchronized fun hasSyncPending() = ManualDelivery(this).next() != null || nextUploadEvent() != null || pendingPurges().isNotEmpty()
    // Hours after completion before sent sessions are removed; 0 turns automatic cleanup off.
    // The older cleanup_hours setting is migrated once.
    @Synchronized fun cleanupHours(): Int{ setting("cleanup_session_hours")?.toIntOrNull()?.let{ if(it in CLEANUP_HOURS) return it }; val old=setting("cleanup_hours")?.toIntOrNull() ?: 0; val migrated=when{ old in CLEANUP_HOURS -> old; old in listOf(1,3,6) -> 12; else -> 0 }; setSetting("cleanup_session_hours",migrated.toString()); db.execSQL("DELETE FROM settings WHERE key='cleanup_hours'"); return migrated }
    /**
     * Only team profiles may set it, and only to one of the listed values.
     */
    @Synchronized fun setCleanupHours(hours:Int){ require(hours in CLEANUP_HOURS); check(JSONObject(setting("profile") ?: "{}").optString("kind")=="TEAM") { "TEAM_ONLY" }; setSetting("cleanup_session_hours",hours.toString()) }
    // Completed team sessions with an acknowledged delivery and nothing left to send.
    private fun eligibleSessionIds(before: Long = Long.MAX_VALUE): List<String> = mutableListOf<String>().also { ids -> db.rawQuery("SELECT s.id FROM sessions s WHERE s.completed_at<=? AND $historyEligible",arrayOf(before.toString())).use { while(it.moveToNext()) ids += it.getString(0) } }
    /**
     * Solo profiles get an empty list; for teams the list ignores the retention window.
     */
    @Synchronized fun cleanupSummary(): JSONObject { val ids=if(JSONObject(setting("profile") ?: "{}").optString("kind")=="TEAM") eligibleSessionIds() else emptyList(); return JSONObject().put("sessions",JSONArray(ids)) }
    /**
     * Returns how many sessions were removed.
     */
    @Synchronized fun cleanupSentSessions(onlyIds:List<String>?=null): Int {
        // Only team profiles remove sent sessions; explicit ids skip the retention window.
        if(JSONObject(setting("profile") ?: "{}").optString("kind")!="TEAM") return 0
        // With explicit ids a setting of 0 does not stop removal.
        val hours=cleanupHours(); if(onlyIds==null && hours==0) return 0
        // Example: 24 hours at wall time T gives a deadline of T minus 86_400_000 ms, so only
        // sessions completed a day or more ago qualify.
        val deadline=if(onlyIds==null) sample().wallMs - hours*3_600_000L else Long.MAX_VALUE; val ids=eligibleSessionIds(deadline).filter { onlyIds==null || it in onlyIds }; var removed=0
        // Rows are removed in one transaction and the queued files are collected after it.
        db.beginTransaction(); try{ ids.forEach{ removeSessionRows(it); removed++ }; db.setTransactionSuccessful() } finally { db.endTransaction() }; collectDeletedFiles(); return removed
    }
    // Removes completed sessions that hold no delivery, points, photos or pending work.
    @Synchronized fun cleanupEmptySessions(): Int {
        db.beginTransaction(); try {
            val ids=mutableListOf<String>(); db.rawQuery("SELECT s.id FROM sessions s WHERE $emptySessionEligible",emptyArray()).use{while(it.moveToNext()) ids+=it.getString(0)}
            // Notices tied to the session or to any of its points are deleted along with it.
            ids.forEach{id -> db.execSQL("DELETE FROM work_notices WHERE entity=? OR entity IN (SELECT id FROM points WHERE session_id=?)",arrayOf(id,id)); removeSessionRows(id)}; db.setTransactionSuccessful(); return ids.size
        } finally { db.endTransaction() }
    }
    /**
     * Queues the session's files, then deletes its outbox events, purge records, per-session and
     * per-photo settings, photos, points and session row, each before its parent. It opens no
     * transaction and takes no lock itself; callers provide both.
     */
    private fun removeSessionRows(id:String){ db.execSQL("INSERT OR IGNORE INTO pending_deletes(photo_id) SELECT f.file_id FROM photos f JOIN points p ON p.id=f.point_id WHERE p.session_id=?",arrayOf(id)); db.execSQL("DELETE FROM outbox WHERE entity_id=? OR entity_id IN (SELECT id FROM points WHERE session_id=?) OR entity_id IN (SELECT f.id FROM photos f JOIN points p ON p.id=f.point_id WHERE p.session_id=?)",arrayOf(id,id,id)); db.execSQL("DELETE FROM point_purges WHERE id IN (SELECT id FROM points WHERE session_id=?)",arrayOf(id)); db.execSQL("DELETE FROM settings WHERE key IN ('camera_point_'||?,'manual_next_'||?,'sync_notified:'||?) OR key IN (SELECT 'sync_photo_'||f.id FROM photos f JOIN points p ON p.id=f.point_id WHERE p.session_id=?)",arrayOf(id,id,id,id)); db.execSQL("DELETE FROM photos WHERE point_id IN (SELECT id FROM points WHERE session_id=?)",arrayOf(id)); db.execSQL("DELETE FROM points WHERE session_id=?",arrayOf(id)); db.execSQL("DELETE FROM sessions WHERE id=?",arrayOf(id)) }

    /**
     * Only a team profile whose device id matches the response is marked REVOKED, with token_until
     * zeroed; a solo profile returns before commit and is left as it was. The cleanup then runs
     * after commit.
     */
    @Synchronized fun confirmRevocation(expectedDevice:String){db.beginTransaction();try{val p=JSONObject(setting("profile") ?: "{}"); check(p.optString("device_id")==expectedDevice) { "STALE_PROFILE_RESPONSE" }; if(p.optString("kind")!="TEAM")return; p.put("state","REVOKED"); setSetting("profile",p.toString()); setSetting("token_until","0"); db.setTransactionSuccessful()}finally{db.endTransaction()}; resumeRevocationCleanup() }
    // After a team revocation, removes the sessions without an acknowledged delivery.
    @Synchronized fun resumeRevocationCleanup(){ val p=JSONObject(setting("profile") ?: "{}"); if(p.optString("kind")!="TEAM" || p.optString("state")!="REVOKED") return; Handler(Looper.getMainLooper()).post { SessionGps.finish(context) }; db.beginTransaction(); try{ val ids=mutableListOf<String>(); db.rawQuery("SELECT s.id FROM sessions s WHERE s.kind='TEAM' AND NOT EXISTS (SELECT 1 FROM session_deliveries d WHERE d.session_id=s.id AND d.ack_at IS NOT NULL)",emptyArray()).use{while(it.moveToNext()) ids+=it.getString(0)}; ids.forEach(::removeSessionRows); ids.forEach { IdleReminder.finish(context,this,it) }; db.execSQL("DELETE FROM settings WHERE key IN ('previous_session_params','sync_error','sync_not_before')"); dismissNotice("sync_problem"); db.setTransactionSuccessful()}finally{db.endTransaction()}; collectDeletedFiles() }
    /**
     * Cancelling a point is a purge with reason OTHER.
     */
    @Synchronized fun cancelPoint(id:String) = purgePoint(id,"OTHER")
    /**
     * Cleaned photos fail with LOCAL_PHOTO_MISSING.
     */
    fun photoFile(id:String): String = db.rawQuery("SELECT file_id FROM photos WHERE id=? AND cleaned=0",arrayOf(id)).use{check(it.moveToFirst()){"LOCAL_PHOTO_MISSING"};it.getString(0)}
    // Reads under the archive lock so the file cannot be collected meanwhile.
    @Synchronized fun readPhoto(id:String): ByteArray = db.beginTransaction().let { try{ vault.readPhoto(photoFile(id)).also{db.setTransactionSuccessful()} }finally{db.endTransaction()} }
    /**
     * The photo must still be editable at the expected version, and the draft JSON text is capped
     * at 500_000 characters.
     */
    @Synchronized fun saveDraft(id:String,draft:JSONObject,expectedVersion:Int){ db.beginTransaction(); try{ editablePhoto(id,expectedVersion); require(draft.toString().length<=500_000) { "DRAFT_TOO_LARGE" }; db.execSQL("UPDATE photos SET layers=? WHERE id=?",arrayOf(draft.toString(),id)); db.setTransactionSuccessful() } finally { db.endTransaction() } }
    /**
     * Requires a current, uncleaned photo on a live point of a mutable session, at the expected
     * version and not yet edited, and returns its context with fileId added. A stale editor fails
     * with PHOTO_VERSION_CHANGED.
     */
    private fun editablePhoto(id:String,expectedVersion:Int):JSONObject = db.rawQuery("SELECT p.session_id,f.version,f.edited,f.capture_context,f.file_id FROM photos f JOIN points p ON p.id=f.point_id WHERE f.id=? AND f.cleaned=0 AND f.is_current=1 AND p.cancelled=0",arrayOf(id)).use { q -> check(q.moveToFirst()) { "LOCAL_PHOTO_MISSING" }; ManualDelivery(this).requireMutable(q.getString(0)); check(q.getInt(1) == expectedVersion) { "PHOTO_VERSION_CHANGED" }; check(q.getInt(2) == 0) { "PHOTO_EDIT_ALREADY_SAVED" }; JSONObject(q.getString(3)).put("fileId",q.getString(4)) }
    @Synchronized fun finalizeEdit(id:String,expectedVersion:Int){
        // The saved draft must contain at least one item, else EMPTY_EDIT.
        db.beginTransaction(); try{ val context=editablePhoto(id,expectedVersion); val draft=db.rawQuery("SELECT layers FROM photos WHERE id=?",arrayOf(id)).use{it.moveToFirst();JSONObject(it.getString(0))}; check((draft.optJSONArray("items")?.length() ?: 0)>0){"EMPTY_EDIT"}
            // The old file is annotated into a new file id and the image description gets
            // contentVersion one higher. Example: expectedVersion 1 stores version 2 and
            // contentVersion 2.
            val oldFile=context.getString("fileId"); context.remove("fileId"); val source=vault.readPhoto(oldFile); val rendered=PreparedPhotoRenderer.annotate(source,context.getJSONObject("image"),draft,this.context); val newFile=UUID.randomUUID().toString(); vault.writePhoto(newFile,rendered); context.getJSONObject("image").put("contentVersion",expectedVersion+1).put("edited",true)
            // The old file is queued only once the row points at the new one; layers are cleared
            // and edited is set, so a second finalizeEdit fails. On failure the new file is
            // unreferenced and collected in finally.
            db.execSQL("UPDATE photos SET file_id=?,version=version+1,edited=1,layers='{}',capture_context=? WHERE id=?",arrayOf(newFile,context.toString(),id)); db.execSQL("INSERT OR IGNORE INTO pending_deletes(photo_id) VALUES(?)",arrayOf(oldFile)); db.setTransactionSuccessful()
        } finally { db.endTransaction(); collectDeletedFiles() } }
    /**
     * Closes the connection; the archive is not usable afterwards.
     */
    override fun close() = db.close()

    // Team points of a delivered session are soft-purged and reported to the server;
    // other points are deleted outright.
    @Synchronized fun purgePoint(id:String,reason:String) {
        db.beginTransaction(); try{
            // An unknown point fails with POINT_UNAVAILABLE.
            val (session,kind)=db.rawQuery("SELECT s.id,s.kind FROM sessions s JOIN points p ON p.session_id=s.id WHERE p.id=?",arrayOf(id)).use{if(!it.moveToFirst()) error("POINT_UNAVAILABLE"); it.getString(0) to it.getString(1)}
            // A null status is treated as no delivery, which leads to outright deletion below.
            val delivery=ManualDelivery(this).status(session)
            // A delivered session must be acknowledged before its points can be purged.
            check(delivery==null || !delivery.isNull("ackAt")) { "WAIT_FOR_SESSION_READY" }
            // Revoked devices cannot purge.
            check(JSONObject(setting("profile") ?: "{}").optString("state")!="REVOKED") { "DEVICE_REVOKED" }
            // Files are queued in both branches: the hard delete removes the rows, and the soft
            // purge marks them cleaned so collectDeletedFiles no longer counts them as referenced.
            db.execSQL("INSERT OR IGNORE INTO pending_deletes(photo_id) SELECT file_id FROM photos WHERE point_id=?",arrayOf(id))
            // A queued upload for this point is now irrelevant, including the point event itself.
            db.execSQL("DELETE FROM outbox WHERE entity_id IN (SELECT id FROM photos WHERE point_id=?) OR entity_id=?",arrayOf(id,id))
            // Solo points and points of sessions without a delivery disappear at once.
            if(kind!="TEAM" || delivery==null) { db.execSQL("DELETE FROM photos WHERE point_id=?",arrayOf(id)); db.execSQL("DELETE FROM points WHERE id=?",arrayOf(id)) }
            else { require(reason in listOf("WRONG_PLACE","WRONG_DATA","BAD_PHOTO","OTHER")); db.execSQL("UPDATE points SET cancelled=1,latitude=NULL,longitude=NULL,accuracy=NULL,policy='{}',floor=NULL WHERE id=?",arrayOf(id)); db.execSQL("UPDATE photos SET cleaned=1,state='DELETING',capture_context='{}',layers='{}' WHERE point_id=?",arrayOf(id)); db.execSQL("INSERT OR IGNORE INTO point_purges(id,state,created_at) VALUES(?,'PENDING',?)",arrayOf(id,sample().wallMs)); event(id,"POINT_PURGED",JSONObject().put("id",id).put("sessionId",session).put("reason",reason)); notice("purge:$id","PURGE",id,"Ожидает удаления с сервера",true) }
            // Clears the camera selection when it was this point.
            if(setting("camera_point_$session")==id) setSetting("camera_point_$session","")
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
        collectDeletedFiles()
    }
    /**
     * Purges the server has accepted but not yet reported complete.
     */
    @Synchronized fun pendingPurges(): List<String> = mutableListOf<String>().also{ db.rawQuery("SELECT id FROM point_purges WHERE state='ACCEPTED'",emptyArray()).use{c->while(c.moveToNext()) it+=c.getString(0)} }
    /**
     * On completion the purge, its photos and the point reach their final states and the notice is
     * rewritten as not important; an incomplete status changes nothing.
     */
    @Synchronized fun recordPurgeStatus(id:String,complete:Boolean){ if(complete){ db.beginTransaction(); try{ db.execSQL("UPDATE point_purges SET state='COMPLETE' WHERE id=?",arrayOf(id)); db.execSQL("UPDATE photos SET state='EXPIRED',is_current=0 WHERE point_id=?",arrayOf(id)); db.execSQL("UPDATE points SET hidden=1 WHERE id=?",arrayOf(id)); notice("purge:$id","PURGE",id,"Удалено с телефона и сервера",false); db.setTransactionSuccessful() } finally { db.endTransaction() } } }

    @Synchronized fun deleteSoloSession(id:String){
        // Only a completed solo session may be deleted; anything else fails with
        // SESSION_UNAVAILABLE.
        db.beginTransaction(); try{ check(count("SELECT count(*) FROM sessions WHERE id=? AND kind='SOLO' AND status='COMPLETED'",arrayOf(id))==1) { "SESSION_UNAVAILABLE" }
            db.execSQL("INSERT OR IGNORE INTO pending_deletes(photo_id) SELECT f.file_id FROM photos f JOIN points p ON p.id=f.point_id WHERE p.session_id=?",arrayOf(id))
            // Photos go before points and points before the session, for the foreign keys.
            db.execSQL("DELETE FROM photos WHERE point_id IN (SELECT id FROM points WHERE session_id=?)",arrayOf(id)); db.execSQL("DELETE FROM points WHERE session_id=?",arrayOf(id)); db.execSQL("DELETE FROM sessions WHERE id=?",arrayOf(id)); db.setTransactionSuccessful()
        } finally { db.endTransaction() }
        collectDeletedFiles()
    }
    /**
     * Upserts by id and keeps the first created_at; seen and hidden reset only when title or
     * importance changes. Example: recordPurgeStatus rewriting a purge notice makes it unread and
     * visible again.
     */
    @Synchronized fun notice(id:String,kind:String,entity:String,title:String,important:Boolean) = db.execSQL("INSERT INTO work_notices(id,kind,entity,title,important,created_at) VALUES(?,?,?,?,?,?) ON CONFLICT(id) DO UPDATE SET title=excluded.title,important=excluded.important,seen=CASE WHEN work_notices.title!=excluded.title OR work_notices.important!=excluded.important THEN 0 ELSE work_notices.seen END,hidden=CASE WHEN work_notices.title!=excluded.title OR work_notices.important!=excluded.important THEN 0 ELSE work_notices.hidden END",arrayOf(id,kind,entity,title,if(important)1 else 0,sample().wallMs))
    // Removes a history item only from this device. No event is sent to the server.
    @Synchronized fun dismissNotice(id:String) = db.execSQL("UPDATE work_notices SET hidden=1,seen=1 WHERE id=?",arrayOf(id))
    /**
     * Hides only notices already read and currently visible.
     */
    @Synchronized fun hideReadNotices() = db.execSQL("UPDATE work_notices SET hidden=1 WHERE seen=1 AND ${noticeVisibility()}")
    /**
     * Builds the shared WHERE fragment: solo profiles never see SYNC, PURGE or QUEUE notices, so
     * reads, counts and lists all skip them.
     */
    private fun noticeVisibility(): String { val solo=JSONObject(setting("profile") ?: "{}").optString("kind")=="SOLO"; return "hidden=0 AND ${if(solo) "kind NOT IN ('SYNC','PURGE','QUEUE')" else "1=1"}" }
    /**
     * A null id marks every visible notice read.
     */
    fun readNotices(id:String?) = synchronized(this) { if(id==null) db.execSQL("UPDATE work_notices SET seen=1 WHERE ${noticeVisibility()}") else db.execSQL("UPDATE work_notices SET seen=1 WHERE id=? AND ${noticeVisibility()}",arrayOf(id)) }
    /**
     * Counts unread notices under the same filter; snapshot reports it.
     */
    @Synchronized fun unreadNotices(): Int = count("SELECT count(*) FROM work_notices WHERE seen=0 AND ${noticeVisibility()}")
    // Unknown notices and notices whose session is gone give an empty target.
    @Synchronized fun noticeTarget(id:String): JSONObject = JSONObject().also { target ->
        // A revoked profile gets no navigation target.
        if(JSONObject(setting("profile") ?: "{}").optString("state")=="REVOKED") return@also
        // A hidden, filtered or unknown notice leaves the target empty.
        val (kind,entity)=db.rawQuery("SELECT kind,entity FROM work_notices WHERE id=? AND ${noticeVisibility()}",arrayOf(id)).use{if(!it.moveToFirst()) return@also; it.getString(0) to it.getString(1)}
        // Purge notices lead to the point's session while the point is not hidden; sync and idle
        // notices name the session directly.
        val session=when(kind){ "PURGE" -> db.rawQuery("SELECT session_id FROM points WHERE id=? AND hidden=0",arrayOf(entity)).use{if(it.moveToFirst()) it.getString(0) else ""}; "SYNC"->entity; "IDLE"->entity; else->"" }
        // The target is set only when the session row still exists.
        if(session.isNotBlank() && count("SELECT count(*) FROM sessions WHERE id=?",arrayOf(session))==1) target.put("sessionId",session)
    }
    /**
     * Returns at most the 100 newest visible notices.
     */
    @Synchronized fun notices(): JSONArray = JSONArray().also { out -> db.rawQuery("SELECT id,kind,entity,title,important,created_at,seen FROM work_notices WHERE ${noticeVisibility()} ORDER BY created_at DESC LIMIT 100",emptyArray()).use{while(it.moveToNext()) out.put(JSONObject().put("id",it.getString(0)).put("kind",it.getString(1)).put("entity",it.getString(2)).put("title",it.getString(3)).put("important",it.getInt(4)==1).put("createdAt",it.getLong(5)).put("seen",it.getInt(6)==1))} }
    /**
     * Creates one SYNC notice per history-eligible session not yet announced and stores the
     * sync_notified marker so it is never repeated; removeSessionRows deletes the marker with the
     * session. Returns the newly announced ids.
     */
    fun completedSyncNotices(): List<String> = mutableListOf<String>().also { ids -> synchronized(this) { db.rawQuery("SELECT s.id FROM sessions s WHERE $historyEligible AND NOT EXISTS (SELECT 1 FROM settings n WHERE n.key='sync_notified:'||s.id)",emptyArray()).use{while(it.moveToNext()) ids+=it.getString(0)}; ids.forEach{notice("sync:$it","SYNC",it,"Сессия синхронизирована",false); setSetting("sync_notified:$it","true")} } }
    /**
     * Sums vault sizes of uncleaned photo files: all of them, those in sessions eligible for
     * cleanup at any age, and those of team sessions with no acknowledged delivery. Free space is
     * that of the no-backup directory.
     */
    @Synchronized fun memorySummary(): JSONObject { var all=0L; var cleanable=0L; var pending=0L; db.beginTransaction(); try { val cleanables=eligibleSessionIds().toSet(); db.rawQuery("SELECT f.file_id,s.id,s.kind,d.ack_at FROM photos f JOIN points p ON p.id=f.point_id JOIN sessions s ON s.id=p.session_id LEFT JOIN session_deliveries d ON d.session_id=s.id WHERE f.cleaned=0",emptyArray()).use{while(it.moveToNext()){val size=vault.photoSize(it.getString(0));all+=size;if(it.getString(1) in cleanables)cleanable+=size;if(it.getString(2)=="TEAM"&&it.isNull(3))pending+=size}}; db.setTransactionSuccessful() } finally { db.endTransaction() }; return JSONObject().put("archiveBytes",all).put("cleanableBytes",cleanable).put("pendingBytes",pending).put("freeBytes",context.noBackupFilesDir.usableSpace) }
    /**
     * Allowed retention values in hours; 0 turns automatic cleanup off.
     */
    companion object { val CLEANUP_HOURS=listOf(0,12,24,72,120,168) }

    /**
     * Condition on alias s: a completed team session with an acknowledged delivery, every current
     * photo ready, transmitted and in READY, DELETING or EXPIRED, every purge COMPLETE, and no
     * outbox event for the session, its points or its photos.
     */
    private val historyEligible="s.kind='TEAM' AND s.status='COMPLETED' AND EXISTS (SELECT 1 FROM session_deliveries d WHERE d.session_id=s.id AND d.ack_at IS NOT NULL)\nAND NOT EXISTS (SELECT 1 FROM photos f JOIN points p ON p.id=f.point_id\n    WHERE p.session_id=s.id AND f.is_current=1 AND (f.ready_at IS NULL OR f.transmitted=0\n    OR f.state NOT IN ('READY','DELETING','EXPIRED')))\nAND NOT EXISTS (SELECT 1 FROM point_purges d JOIN points p ON p.id=d.id WHERE p.session_id=s.id AND d.state!='COMPLETE')\nAND NOT EXISTS (SELECT 1 FROM outbox o WHERE o.entity_id=s.id\n    OR o.entity_id IN (SELECT p.id FROM points p WHERE p.session_id=s.id)\n    OR o.entity_id IN (SELECT f.id FROM photos f JOIN points p ON p.id=f.point_id\n        WHERE p.session_id=s.id))"
    /**
     * Condition on alias s: a completed session that has no delivery row, no photos, no purge
     * records and no outbox event for itself or its points.
     */
    private val emptySessionEligible="s.status='COMPLETED'\nAND NOT EXISTS (SELECT 1 FROM session_deliveries d WHERE d.session_id=s.id)\nAND NOT EXISTS (SELECT 1 FROM photos f JOIN points p ON p.id=f.point_id WHERE p.session_id=s.id)\nAND NOT EXISTS (SELECT 1 FROM point_purges d JOIN points p ON p.id=d.id WHERE p.session_id=s.id)\nAND NOT EXISTS (SELECT 1 FROM outbox o WHERE o.entity_id=s.id\n    OR o.entity_id IN (SELECT p.id FROM points p WHERE p.session_id=s.id))"
}
