/*
 * Periodically deletes sent sessions from the local archive in the background, recording failures
 * to diagnostics and asking WorkManager to retry.
 */
package app.teldara.core

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class ArchiveCleanupWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        return try {
            // use closes the archive even if cleanup throws.
            LocalArchive(applicationContext).use { it.cleanupSentSessions() }
            Result.success()
        } catch (e: Exception) {
            Diagnostics.record(applicationContext, "ARCHIVE_CLEANUP", e)
            Result.retry()
        }
    }
    companion object {
        fun schedule(context: Context) {
            // KEEP leaves an already enqueued job in place, so repeated calls never reset its
            // schedule.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "teldara-archive-cleanup",
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequest.Builder(ArchiveCleanupWorker::class.java, 15, TimeUnit.MINUTES).build(),
            )
        }
    }
}
