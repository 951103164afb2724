/*
 * Holds the progress of photo uploads running in this process, keyed by photo id, so snapshot can
 * show a running upload while SyncWorker sends it.
 */
package app.teldara.core

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

object SyncProgress {
    private val running = ConcurrentHashMap<String, JSONObject>()
    fun update(photoId: String, sent: Int, total: Int, startedAt: Long) { running[photoId] = JSONObject().put("sent", sent).put("total", total).put("startedAt", startedAt) }
    fun clear(photoId: String) { running.remove(photoId) }
    // Null when no upload of the photo is running.
    fun json(photoId: String): JSONObject? = running[photoId]
}
