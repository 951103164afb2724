/*
 * Plays the parts around the app that a phone and its Flutter UI would: Android (Robolectric) runs
 * MainActivity as the launcher would, the Dart side calls the "teldara/native" channel, and the
 * device brings permissions, GPS fixes, time, keys, the screen, the keyguard, the document picker,
 * services and due background work. The stand-in server runs on this machine and the app's
 * setting teldara.api.base points at it. Used by the start (AppStart) and by the tests.
 */
package app.teldara.start

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import app.teldara.core.Diagnostics
import app.teldara.core.SessionGps
import app.teldara.core.SessionGpsService
import app.teldara.teldara.MainActivity
import java.time.Duration
import javax.net.ssl.HttpsURLConnection
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowSystemClock
import standin.documents.DiskDocumentsProvider
import standin.keystore.AndroidKeyStoreProvider
import standin.server.StandInServer

class AppHost : AutoCloseable {
    /** What the Dart side got back: a result, an error or notImplemented. */
    data class Reply(val ok: Boolean, val value: Any? = null, val code: String? = null, val message: String? = null, val details: Any? = null) {
        override fun toString() = if (ok) "result ${show(value)}" else "error $code ${message ?: ""}${details?.let { " " + show(it) } ?: ""}"
    }

    val context: Context = RuntimeEnvironment.getApplication()
    val server = StandInServer()
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    private val services = LinkedHashMap<Class<*>, ServiceController<out Service>>()

    /** Starts the server and the device's parts, then launches MainActivity. */
    fun launch(): AppHost {
        // The device's clocks start at Robolectric's epoch; the wall clock is set to this machine's.
        ShadowSystemClock.advanceBy(Duration.ofMillis(java.time.Instant.now().toEpochMilli() - System.currentTimeMillis()))
        // Robolectric keeps one class loader for all tests, so the app's process-wide GPS
        // backends and crash handler would outlive the Application they were made for; a device
        // starts a new process.
        SessionGps.finish(context)
        listOf("fused", "fullGnss").forEach { SessionGps::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null) }
        SessionGps.selectTestProfile("300_FUSED")
        Diagnostics::class.java.getDeclaredField("installed").apply { isAccessible = true }.setBoolean(Diagnostics, false)
        AndroidKeyStoreProvider.install()
        System.setProperty("teldara.api.base", server.start())
        HttpsURLConnection.setDefaultSSLSocketFactory(server.sslContext.socketFactory)
        WorkManagerTestInitHelper.initializeTestWorkManager(context, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        Robolectric.setupContentProvider(DiskDocumentsProvider::class.java, DiskDocumentsProvider.AUTHORITY)
        shadowOf(context.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        settle()
        return this
    }

    /** Calls [method] as Dart does and waits until the app answers. */
    fun call(method: String, arguments: Map<String, Any?>? = null): Reply = send(method, arguments).let { reply -> await { reply() }!! }

    /** Calls [method] as Dart does; the returned function gives the answer once the app has sent it. */
    fun send(method: String, arguments: Map<String, Any?>? = null): () -> Reply? {
        var reply: Reply? = null
        activity.flutterEngine.dartExecutor.binaryMessenger.send("teldara/native", method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Reply(true, result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = Reply(false, null, errorCode, errorMessage, errorDetails) }
            override fun notImplemented() { reply = Reply(false, code = "NOT_IMPLEMENTED") }
        })
        return { reply }
    }

    /**
     * Runs the main looper until [answer] gives a value; with [userMayAnswer], gives null instead
     * once the app waits for the user (the document picker is open).
     */
    fun <T> await(userMayAnswer: Boolean = false, answer: () -> T?): T? {
        var waited = 0
        while (true) {
            answer()?.let { settle(); return it }
            if (userMayAnswer && shadowOf(activity).peekNextStartedActivityForResult() != null) return null
            check(waited++ < 60_000) { "no answer" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(2)
        }
    }

    /** Calls [method] and returns its result, failing on an error answer. */
    fun ok(method: String, vararg arguments: Pair<String, Any?>): Any? =
        call(method, mapOf(*arguments)).also { check(it.ok) { "$method: $it" } }.value

    /** The device's GPS reports a fix now. */
    fun fix(latitude: Double, longitude: Double, accuracy: Float) {
        shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude; this.longitude = longitude; this.accuracy = accuracy
            time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        settle()
    }

    fun grant(vararg permissions: String) { shadowOf(activity.application).grantPermissions(*permissions); settle() }
    fun deny(vararg permissions: String) { shadowOf(activity.application).denyPermissions(*permissions); settle() }

    /** Time passes on the device's clocks. */
    fun advance(millis: Long) { ShadowSystemClock.advanceBy(Duration.ofMillis(millis)); settle() }

    /** A volume key is pressed and released; returns the calls the app made into Dart. */
    fun volumeKey(): List<String> {
        val before = activity.flutterEngine.dartExecutor.binaryMessenger.dartCalls.size
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP))
        settle()
        return activity.flutterEngine.dartExecutor.binaryMessenger.dartCalls.drop(before).map { it.second.method }
    }

    fun screenOff() { context.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF)); settle() }
    fun keyguard(locked: Boolean) { shadowOf(context.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(locked); settle() }
    fun background() { controller.pause().stop(); settle() }
    fun foreground() { controller.restart().resume(); settle() }

    /** Dart shows the camera preview as a platform view. */
    fun showCamera() {
        activity.flutterEngine.platformViewsController.createForDart(0, "teldara/camera", 1080, 1920)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        settle()
    }

    /** Dart removes the camera preview: the user leaves the camera screen. */
    fun hideCamera() {
        activity.flutterEngine.platformViewsController.disposeForDart(0)
        settle()
    }

    /**
     * The user answers the open document picker: a folder for a document tree, a file for a new
     * document, or null to cancel.
     */
    fun pick(destination: java.io.File?) {
        val request = shadowOf(activity).nextStartedActivityForResult ?: error("NO_PICKER")
        val uri: Uri? = destination?.let {
            if (request.intent.action == Intent.ACTION_OPEN_DOCUMENT_TREE) DiskDocumentsProvider.tree(it.apply { mkdirs() })
            else DiskDocumentsProvider.document(it.apply { parentFile?.mkdirs(); createNewFile() })
        }
        shadowOf(activity).receiveResult(request.intent, if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, Intent().setData(uri))
        settle()
    }

    /** The user taps the pause action of the GPS notification. */
    fun tapGpsPause() {
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications
            .last { it.actions?.isNotEmpty() == true }
        notification.actions.first().actionIntent.send()
        settle()
    }

    /** The system runs every enqueued background job whose time has come, as if its delay and constraints were met. */
    fun runWork(): Int {
        val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
        val due = WorkManager.getInstance(context).getWorkInfos(WorkQuery.fromStates(WorkInfo.State.ENQUEUED)).get()
        for (work in due) {
            driver.setAllConstraintsMet(work.id)
            if (work.periodicityInfo != null) driver.setPeriodDelayMet(work.id) else driver.setInitialDelayMet(work.id)
        }
        settle()
        return due.size
    }

    /** Does the system's part for services the app started or stopped, and runs the main looper. */
    fun settle() {
        repeat(3) {
            shadowOf(Looper.getMainLooper()).idle()
            // Permission dialogs are started for a result too; Robolectric answers them at once.
            while (shadowOf(activity).peekNextStartedActivityForResult()?.intent?.action == PackageManager.ACTION_REQUEST_PERMISSIONS) shadowOf(activity).nextStartedActivityForResult
            val application = shadowOf(activity.application)
            while (true) {
                val stopped = application.nextStoppedService ?: break
                services.remove(Class.forName(stopped.component!!.className))?.destroy()
            }
            while (true) {
                val started = application.nextStartedService ?: break
                val type = Class.forName(started.component!!.className)
                @Suppress("UNCHECKED_CAST")
                val service = services.getOrPut(type) { Robolectric.buildService(type as Class<SessionGpsService>, started).create() }
                service.withIntent(started).startCommand(0, 1)
            }
            services.entries.removeIf { (_, service) -> shadowOf(service.get()).isStoppedBySelf.also { if (it) service.destroy() } }
        }
    }

    override fun close() {
        if (::controller.isInitialized) controller.pause().stop().destroy()
        services.values.forEach { it.destroy() }
        server.stop()
    }

    companion object {
        val LOCATION = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

        /** Dart's view of a value: maps, lists and strings as JSON, bytes by their size. */
        fun show(value: Any?): String = when (value) {
            null -> "null"
            is ByteArray -> "<${value.size} bytes>"
            is String -> JSONObject.quote(value)
            is Map<*, *> -> JSONObject(value).toString()
            is List<*> -> JSONArray(value).toString()
            else -> value.toString()
        }
    }
}
