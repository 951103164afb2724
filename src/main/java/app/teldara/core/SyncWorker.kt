/*
 * Runs one background sync pass for a team account while holding a process-wide lock. It reads the
 * stored profile and any rate-limit deadline, then loops for up to two minutes. Each turn sends
 * queued upload events, advances delivery sessions with at most one photo upload, and polls purge
 * status. Afterwards it reports how many photos are unsettled and cleans up. On an exception it
 * either resumes revocation cleanup or stores an error code, then picks retry or failure from the
 * HTTP status. schedule enqueues a unique one-shot run and a 15-minute periodic recovery run, both
 * needing a network.
 */
package app.teldara.core

import android.content.Context
import android.os.SystemClock
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import org.json.JSONArray
import org.json.JSONObject

class SyncWorker(context: Context, params: WorkerParameters): Worker(context, params) {
    override fun doWork(): Result {
        // sender lives in the companion, so two workers in one process never sync at once; a
        // worker that finds it held returns retry instead of waiting.
        if (!sender.tryLock()) return Result.retry()
        return try {
            // Profile parsing and archive errors thrown outside syncArchive's own catch are
            // recorded as SYNC_STORAGE and retried; the lock is released after use has closed the
            // archive.
            try { LocalArchive(applicationContext).use { local -> syncArchive(local) } }
            catch (error: Exception) { Diagnostics.record(applicationContext, "SYNC_STORAGE", error); Result.retry() }
        } finally { sender.unlock() }
    }

    private fun syncArchive(archive: LocalArchive): Result {
        val before = archive.setting("profile") ?: return Result.success()
        val account = JSONObject(before)
        // Only TEAM profiles not marked REVOKED are synced; any other profile ends with success,
        // so it is not retried.
        if (account.getString("kind") != "TEAM" || account.optString("state") == "REVOKED")
            return Result.success()
        // The 429 handler below writes this value; if it is missing or not a number it becomes 0,
        // which never blocks a run.
        val retryAt = archive.setting("sync_not_before")?.toLongOrNull() ?: 0
        if (retryAt > System.currentTimeMillis()) return Result.retry()
        // This is captured before any request, so the catch block can tell whether the profile
        // changed during the run.
        val accountDevice = account.optString("device_id")
        val api = ApiClient(archive)
        // This holds the photo chosen in the current turn, so a failure can attach its code to
        // that photo; it is reset once the photo is received and at the end of each turn.
        var failedPhoto: String? = null
        return try {
            api.refresh(false)
            archive.setSetting("sync_error", "")
            val transfers = ManualDelivery(archive)
            // One run works for at most two minutes
            val stoppingAt = SystemClock.elapsedRealtime() + 120_000
            // elapsedRealtime is monotonic, so wall-clock changes don't stretch or shorten the
            // window. The loop also ends when the worker is stopped or when no sync work is
            // pending.
            while (!isStopped && SystemClock.elapsedRealtime() < stoppingAt) {
                val event = archive.nextUploadEvent()
                if (event != null) {
                    api.request("/api/v1/mobile/team/events", JSONObject().put("id", event.getString("id")).put("kind", "POINT_PURGED").put("payload", event.getJSONObject("payload")), confirmRevocation=true)
                    // The event is acknowledged only after the request returns, so a failed send
                    // leaves it queued for a later turn.
                    archive.acknowledgeUpload(event)
                }
                val current = transfers.next()
                if (current != null) {
                    val sessionId = current.getString("sessionId")
                    val manifest = current.getJSONObject("payload")
                    transfers.touch(sessionId)
                    // A QUEUED session posts its manifest; any other state polls that session's
                    // delivery endpoint. The reply is stored either way.
                    val acknowledgement = if (current.getString("state") == "QUEUED") api.request("/api/v1/mobile/team/deliveries", manifest, confirmRevocation=true) else api.request("/api/v1/mobile/team/sessions/$sessionId/delivery", confirmRevocation=true)
                    transfers.acknowledge(sessionId, acknowledgement)
                    if (acknowledgement.getString("state") == "RECEIVING") {
                        // When the server is RECEIVING but no photo is pending locally, the turn
                        // sleeps two seconds before the next poll.
                        val photoId = transfers.pendingPhotos(sessionId).firstOrNull()
                        if (photoId == null) Thread.sleep(2_000)
                        if (photoId != null) {
                            failedPhoto = photoId
                            val startedAt = System.currentTimeMillis()
                            try {
                                val photo = archive.readPhoto(photoId)
                                // The progress callback throws SYNC_INTERRUPTED once the worker is
                                // stopped, which aborts the upload through the catch below.
                                transfers.fileReceived(photoId, api.uploadPhoto(photoId, photo, manifest.getString("commandId")) { sentBytes, totalBytes ->
                                if (isStopped) throw IllegalStateException("SYNC_INTERRUPTED")
                                SyncProgress.update(photoId, sentBytes, totalBytes, startedAt)
                            })
                            } finally {
                                SyncProgress.clear(photoId)
                            }
                            failedPhoto = null
                        }
                    }
                }
                // At most 100 ids go in each request; for example, 250 waiting purges are polled
                // over three turns.
                val waitingCommands = archive.pendingPurges().take(100)
                if (waitingCommands.isNotEmpty()) {
                    val results = api.request("/api/v1/mobile/team/purge-status", JSONObject().put("ids", JSONArray(waitingCommands)), confirmRevocation=true).getJSONArray("points")
                    for (index in 0 until results.length()) {
                        val result = results.getJSONObject(index)
                        // With optBoolean, a missing "complete" counts as false.
                        archive.recordPurgeStatus(result.getString("id"), result.optBoolean("complete"))
                    }
                }
                failedPhoto = null
                if (!archive.hasSyncPending()) break
                // The two-second sleep happens only when a turn handled neither an event nor a
                // delivery, which avoids spinning while waiting on purges.
                if (current == null && event == null) Thread.sleep(2_000)
            }
            val snapshot = archive.snapshot()
            val photos = snapshot.getJSONArray("photos")
            var pending = 0
            // READY, LOCAL, EXPIRED and DELETING count as settled. For example, photos in READY,
            // QUEUED and SENDING give pending 2.
            for (index in 0 until photos.length()) if (photos.getJSONObject(index).getString("state") !in listOf("READY", "LOCAL", "EXPIRED", "DELETING")) pending++
            api.request("/api/v1/mobile/sync-report", JSONObject().put("pending", pending).put("error", ""), confirmRevocation=true)
            archive.setSetting("sync_success", System.currentTimeMillis().toString())
            archive.dismissNotice("sync_problem")
            for (notice in archive.completedSyncNotices()) WorkNotifications.synchronized(applicationContext, notice)
            TestDiagnostics(archive).send(api)
            archive.collectDeletedFiles()
            archive.cleanupSentSessions()
            // Work left over when the loop ends returns retry, so WorkManager backs off
            // exponentially from 30 seconds.
            if (archive.hasSyncPending()) Result.retry() else Result.success()
        } catch (error: Exception) {
            val current = JSONObject(archive.setting("profile") ?: "{}")
            // A different device_id or a REVOKED state treats the failure as part of a revocation,
            // so cleanup resumes and no error is stored.
            if (current.optString("device_id") != accountDevice || current.optString("state") == "REVOKED") {
                archive.resumeRevocationCleanup()
                return Result.success()
            }
            val code = Diagnostics.code(error)
            archive.setSetting("sync_error", code)
            archive.notice("sync_problem", "QUEUE", "", "Не удалось завершить отправку. Фото сохранены на телефоне.", true)
            failedPhoto?.let { id ->
                TestDiagnostics(archive).trace(id, "ERROR", code)
                val old = archive.setting("sync_photo_$id")
                // The error is merged into the existing per-photo record, which keeps that
                // record's other fields.
                val json = if (old != null) JSONObject(old) else JSONObject()
                json.put("error", code)
                archive.setSetting("sync_photo_$id", json.toString())
            }
            Diagnostics.record(applicationContext, "SYNC", error)
            // Retry-After is capped at one day. For example, 120 seconds stores now plus 120000
            // ms, and runs before then return retry early.
            if (error is ApiFailure && error.status == 429 && error.retryAfterSeconds > 0) archive.setSetting("sync_not_before", (System.currentTimeMillis() + error.retryAfterSeconds.coerceAtMost(86_400) * 1000).toString())
            // runCatching drops any failure of this report, so the original error still decides
            // the result.
            if (error is ApiFailure && error.status in listOf(400, 404, 409, 422)) runCatching {
                val snapshot = archive.snapshot()
                val photos = snapshot.getJSONArray("photos")
                var pending = 0
                for (index in 0 until photos.length()) if (photos.getJSONObject(index).getString("state") !in listOf("READY", "LOCAL", "EXPIRED", "DELETING")) pending++
                api.request("/api/v1/mobile/sync-report", JSONObject().put("pending", pending).put("error", code), confirmRevocation=true)
            }
            // These statuses end with failure; 429, network errors and other statuses retry with
            // backoff.
            if (error is ApiFailure && error.status in listOf(400, 403, 404, 409, 422)) Result.failure() else Result.retry()
        }
    }

    companion object {
        private val sender = ReentrantLock()
        fun schedule(context: Context, retryNow: Boolean = false) {
            val manager = WorkManager.getInstance(context)
            // retryNow cancels waiting work but never a running run; both get calls block the
            // calling thread until WorkManager answers.
            if (retryNow && manager.getWorkInfosForUniqueWork("teldara-team-sync").get().none { item -> item.state == WorkInfo.State.RUNNING })
                manager.cancelUniqueWork("teldara-team-sync").result.get()
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            // nextLong(1, 5) yields a delay of 1 to 4 seconds.
            val delay = if (retryNow) 0L else ThreadLocalRandom.current().nextLong(1, 5)
            val work = OneTimeWorkRequestBuilder<SyncWorker>().setConstraints(constraints).setInitialDelay(delay, TimeUnit.SECONDS).setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS).build()
            manager.enqueueUniqueWork("teldara-team-sync", ExistingWorkPolicy.KEEP, work)
            val recovery = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES).setConstraints(constraints).build()
            // KEEP stops repeated schedule calls from restarting the 15-minute period.
            manager.enqueueUniquePeriodicWork("teldara-team-recovery", ExistingPeriodicWorkPolicy.KEEP, recovery)
        }
    }
}
