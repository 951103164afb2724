/*
 * Reminds the user of an active session left without activity for HOURS hours. touch stores the
 * time of the last activity on the active session in the idle_activity setting and re-arms a
 * one-time worker for HOURS later; check turns a due reminder into the idle:<session> notice that
 * snapshot and noticeTarget read, and the worker, which fires without the app in front, also
 * posts it as a notification.
 */
package app.teldara.core

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import org.json.JSONObject

object IdleReminder {
    private const val HOURS = 2
    fun text(hours: Int) = "Сессия без активности больше $hours ч"

    fun touch(context: Context, archive: LocalArchive) {
        val session = archive.active()?.getString("id") ?: return
        archive.setSetting("idle_activity", JSONObject().put("session", session).put("at", System.currentTimeMillis()).toString())
        schedule(context, session, HOURS, true)
    }

    /**
     * Null without an active session, without recorded activity on it, or while the last activity
     * is less than HOURS old.
     */
    fun check(context: Context, archive: LocalArchive): Pair<String, Int>? {
        val session = archive.active()?.getString("id") ?: return null
        val last = JSONObject(archive.setting("idle_activity") ?: return null)
        if (last.getString("session") != session || System.currentTimeMillis() - last.getLong("at") < HOURS * 3_600_000L) return null
        archive.notice("idle:$session", "IDLE", session, text(HOURS), true)
        return session to HOURS
    }

    // replace restarts the wait; otherwise an armed reminder is kept as it is.
    fun schedule(context: Context, session: String, hours: Int, replace: Boolean) {
        WorkManager.getInstance(context).enqueueUniqueWork(
            "teldara-idle-$session",
            if (replace) ExistingWorkPolicy.REPLACE else ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<IdleReminderWorker>().setInitialDelay(hours.toLong(), TimeUnit.HOURS).build(),
        )
    }

    // Dismissing counts as activity, so the next reminder comes HOURS later.
    fun dismiss(context: Context, archive: LocalArchive) {
        val session = archive.active()?.getString("id") ?: return
        finish(context, archive, session)
        touch(context, archive)
    }

    /**
     * The notice row is deleted rather than hidden, since snapshot's idleReminder counts any row.
     */
    fun finish(context: Context, archive: LocalArchive, session: String) {
        WorkManager.getInstance(context).cancelUniqueWork("teldara-idle-$session")
        NotificationManagerCompat.from(context).cancel("idle:$session", 0)
        archive.db.execSQL("DELETE FROM work_notices WHERE id=?", arrayOf("idle:$session"))
    }
}

class IdleReminderWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        return try {
            LocalArchive(applicationContext).use { archive ->
                IdleReminder.check(applicationContext, archive)?.let { (session, hours) -> WorkNotifications.post(applicationContext, "idle:$session", IdleReminder.text(hours)) }
            }
            Result.success()
        } catch (e: Exception) {
            Diagnostics.record(applicationContext, "IDLE_REMINDER", e)
            Result.retry()
        }
    }
}
