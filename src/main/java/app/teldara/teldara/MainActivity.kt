/*
 * Hosts the Flutter UI and answers every call on the "teldara/native" method channel. Calls are
 * handled in one of two places: the UI thread handles theme, system bars, GPS, camera, permissions
 * and capture, while a single background executor handles the archive, PIN, server and export
 * work. A shared UnlockWindow gates most actions. Screen-off, an explicit lock, a profile change
 * and going to the background close it; a successful PIN create, verify or recover opens it, and
 * the camera is paused or resumed to match. The archive is built on the same executor when the
 * engine is configured, so executor tasks queued later always run after that attempt. Export,
 * notification-permission and volume-shutter flows keep pending channel results in fields until
 * the system answers.
 */
package app.teldara.teldara

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.view.KeyEvent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import app.teldara.core.ApiClient
import app.teldara.core.ArchiveCleanupWorker
import app.teldara.core.CameraController
import app.teldara.core.CapturePositionException
import app.teldara.core.Diagnostics
import app.teldara.core.IdleReminder
import app.teldara.core.LocalArchive
import app.teldara.core.LocalPin
import app.teldara.core.ManualDelivery
import app.teldara.core.PreparedPhotoRenderer
import app.teldara.core.SessionGps
import app.teldara.core.SoloExport
import app.teldara.core.SyncWorker
import app.teldara.core.TestDiagnostics
import teldara.offline.UnlockWindow
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors
import kotlin.math.min
import org.json.JSONObject

class MainActivity : FlutterFragmentActivity() {
    /**
     * Kept so the volume-key handler can call "volumeShutter" back into Dart. It stays null until
     * configureFlutterEngine runs, and the safe call skips key events that arrive before then.
     */
    private var channel: MethodChannel? = null
    /**
     * Single thread, so archive, network and file tasks run strictly in submission order. The
     * archive is constructed as the first task, and every later task can rely on that attempt
     * having finished.
     */
    private val ioExecutor = Executors.newSingleThreadExecutor()
    private val unlockWindow = UnlockWindow()
    /**
     * Assigned on the executor thread and read on the UI thread. The volatile write makes the
     * finished object visible to UI-thread handlers, which still test isInitialized because they
     * can run before the executor task does.
     */
    @Volatile private lateinit var archive: LocalArchive
    /**
     * Records why archive construction or its follow-up scheduling threw. The generic executor
     * path rethrows it, and capture refuses to run while it is set.
     */
    @Volatile private var archiveInitializationFailure: Exception? = null
    /**
     * Created in configureFlutterEngine. Code paths that can run earlier, such as the screen
     * receiver and lifecycle callbacks, test isInitialized before touching it.
     */
    internal lateinit var camera: CameraController
    /**
     * Pairs a prepared export snapshot with the Dart result that is waiting for the document
     * picker. It is only read and written on the UI thread. Whoever clears it must also answer the
     * result and discard the snapshot.
     */
    private var pendingExport: Pair<SoloExport.Snapshot, MethodChannel.Result>? = null
    /**
     * Set when a soloExport call is accepted and cleared on every completion path: success,
     * cancel, prepare failure and launch failure. It stops a second export from starting while a
     * picker or write is still running.
     */
    private var exportBusy = false
    /**
     * Holds at most one outstanding notification-permission request. It is answered for request
     * code 22 in onRequestPermissionsResult, or with false in onDestroy.
     */
    private var notificationResult: MethodChannel.Result? = null
    /**
     * Set from Dart. When true and the app is unlocked, the volume keys act as a shutter instead
     * of changing the volume.
     */
    private var volumeCamera = false
    /**
     * Chooses whether applySystemBars hides the status bar too. The navigation bar is hidden
     * either way.
     */
    private var fullscreenCamera = false
    /**
     * Remembers the last IME visibility, so that only a visible-to-hidden change schedules the bar
     * re-apply.
     */
    private var keyboardWasVisible = false
    /**
     * True between onStart and onStop. It is volatile because the camera's permission predicate
     * and executor tasks read it off the UI thread.
     */
    @Volatile private var activityVisible = false
    /**
     * Starts at -1000 so the first interaction always passes the one-second throttle.
     * elapsedRealtime is never negative, so now - (-1000) is at least 1000.
     */
    private var lastInputAt = -1_000L

    /**
     * Runs on the UI thread when the picker returns. It takes and clears pendingExport first so
     * the same result cannot be answered twice. With nothing pending, it only releases the busy
     * flag.
     */
    private val exportPicker = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val pending = pendingExport
        pendingExport = null
        if (pending == null) exportBusy = false
        if (pending == null) return@registerForActivityResult
        // Writing or discarding the prepared files happens on the executor. The answer to Dart and
        // the busy-flag reset are posted back to the UI thread.
        ioExecutor.execute {
            val exporter = SoloExport(applicationContext, archive)
            try {
                val destination = result.data?.data
                // A non-OK result or a missing URI counts as a user cancel. The prepared files are
                // discarded, and Dart receives a success payload {"cancelled":true} rather than an
                // error.
                if (result.resultCode != Activity.RESULT_OK || destination == null) {
                    exporter.discard(pending.first)
                    runOnUiThread {
                        exportBusy = false
                        pending.second.success(
                            JSONObject().put("cancelled", true).toString(),
                        )
                    }
                    return@execute
                }
                // The destination is either a tree URI (FOLDER mode) or a single document URI,
                // depending on which intent soloExport launched.
                val prepared = exporter.write(pending.first, destination)
                runOnUiThread {
                    exportBusy = false
                    pending.second.success(prepared.toString())
                }
            } catch (error: Exception) {
                runOnUiThread {
                    exportBusy = false
                    pending.second.error("ACTION_FAILED", error.message, null)
                }
            }
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy. Turning the screen off closes the
     * unlock window at once, so the PIN is required again even if the keyguard is never shown. The
     * camera is paused with reason "SCREEN_LOCKED" if it exists yet.
     */
    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == Intent.ACTION_SCREEN_OFF) {
                unlockWindow.lock()
                if (::camera.isInitialized) camera.pause("SCREEN_LOCKED")
            }
        }
    }

    /**
     * Navigation bars are always hidden and come back only transiently on swipe. The status bar is
     * hidden only while Dart has requested fullscreen camera. It is called again on focus gain, on
     * resume, after the keyboard hides and on the "systemBars" call.
     */
    private fun applySystemBars() {
        val controller = WindowCompat.getInsetsController(window, window.decorView)
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.navigationBars())
        if (fullscreenCamera) controller.hide(WindowInsetsCompat.Type.statusBars())
        else controller.show(WindowInsetsCompat.Type.statusBars())
    }

    /**
     * The bars can reappear while the window is unfocused, for example behind dialogs, so they are
     * reapplied each time focus returns.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) applySystemBars()
    }

    /**
     * If the device keyguard is showing, the app window is closed first, so a device lock always
     * revokes the app unlock. The check uses elapsedRealtime, a monotonic clock that wall-clock
     * changes do not move. It has side effects and is called from both the UI thread and the
     * executor.
     */
    private fun getUnlocked(): Boolean {
        val keyguard = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        if (keyguard.isKeyguardLocked) unlockWindow.lock()
        return unlockWindow.allowed(SystemClock.elapsedRealtime())
    }

    /**
     * Called from the executor after a PIN succeeds. It does nothing while the keyguard is still
     * locked, so a PIN entered behind the lock screen never opens the window. The camera is
     * resumed on the UI thread.
     */
    private fun grantUnlock() {
        val keyguard = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        if (keyguard.isKeyguardLocked) return
        unlockWindow.grant()
        runOnUiThread {
            if (::camera.isInitialized) camera.resume()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Diagnostics.install(applicationContext)
        // Lets the window draw edge to edge, behind the system bars, so hiding them does not leave
        // blank strips.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        applySystemBars()
        ViewCompat.setOnApplyWindowInsetsListener(window.decorView) { view, insets ->
            val keyboardVisible = insets.isVisible(WindowInsetsCompat.Type.ime())
            // Only the change from visible to hidden matters. After 1100 ms the bar state is
            // reapplied, but only if the activity is still visible, so a delayed post cannot touch
            // a stopped window. The insets are returned unchanged so Flutter still receives them.
            if (keyboardWasVisible && !keyboardVisible) {
                // Re-apply the system bar state shortly after the keyboard has been hidden.
                view.postDelayed({
                    if (activityVisible) applySystemBars()
                }, 1_100L)
            }
            keyboardWasVisible = keyboardVisible
            insets
        }
        // Not exported: only the system's ACTION_SCREEN_OFF broadcast reaches this receiver.
        ContextCompat.registerReceiver(
            this,
            screenReceiver,
            IntentFilter(Intent.ACTION_SCREEN_OFF),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    /**
     * Archive construction is queued before anything else can use the executor. After it, the
     * cleanup worker is scheduled, a pending idle reminder is re-armed, and sync is scheduled only
     * when the stored profile JSON has kind "TEAM".
     */
    override fun configureFlutterEngine(engine: FlutterEngine) {
        super.configureFlutterEngine(engine)
        ioExecutor.execute {
            try {
                archive = LocalArchive(applicationContext)
                ArchiveCleanupWorker.schedule(applicationContext)
                // check returns a session and hours pair, or null when no reminder is due. The
                // pair is destructured straight into schedule with the flag false.
                IdleReminder.check(applicationContext, archive)?.let { (session, hours) ->
                    IdleReminder.schedule(applicationContext, session, hours, false)
                }
                val profile = archive.setting("profile")
                    ?.let { JSONObject(it).optString("kind") }
                if (profile == "TEAM") SyncWorker.schedule(applicationContext)
            } catch (error: Exception) {
                archiveInitializationFailure = error
            }
        }
        // The camera's permission lambda is evaluated each time it is needed. It combines the
        // unlock window with foreground visibility, so locking or backgrounding stops camera use
        // without re-creating the controller.
        camera = CameraController(this, this) { getUnlocked() && activityVisible }
        // Dart embeds the camera preview as a platform view with the type string "teldara/camera".
        engine.platformViewsController.registry.registerViewFactory(
            "teldara/camera",
            PreviewViewFactory(this, StandardMessageCodec.INSTANCE),
        )
        channel = MethodChannel(engine.dartExecutor.binaryMessenger, "teldara/native")
        // Methods that must run on the UI thread, or answer synchronously, are matched in order
        // and return early. Any method not matched here falls through to the executor block at the
        // end.
        channel!!.setMethodCallHandler { call, result ->
            if (call.method == "themeGet") {
                result.success(
                    getSharedPreferences("appearance", MODE_PRIVATE)
                        .getString("theme", "dark"),
                )
                return@setMethodCallHandler
            }
            if (call.method == "themeSet") {
                val mode = call.argument<String>("mode")
                // A missing mode is null, and null is not in the list, so it is rejected along
                // with unknown strings.
                if (mode !in listOf("dark", "light", "system")) {
                    result.error("INVALID_THEME", "INVALID_THEME", null)
                    return@setMethodCallHandler
                }
                // commit() writes to disk synchronously and reports success, so it runs on the
                // executor. A failed write becomes THEME_SAVE_FAILED.
                ioExecutor.execute {
                    val saved = getSharedPreferences("appearance", MODE_PRIVATE)
                        .edit()
                        .putString("theme", mode)
                        .commit()
                    runOnUiThread {
                        if (saved) result.success(null)
                        else result.error("THEME_SAVE_FAILED", "THEME_SAVE_FAILED", null)
                    }
                }
                return@setMethodCallHandler
            }
            if (call.method == "systemBars") {
                // Anything other than an explicit true, including a missing argument, turns
                // fullscreen off.
                fullscreenCamera = call.argument<Boolean>("fullscreen") == true
                applySystemBars()
                result.success(null)
                return@setMethodCallHandler
            }
            // Ending preparation is always allowed. Starting it requires the app to be unlocked
            // and visible; otherwise the call still succeeds and simply returns the current
            // status.
            if (call.method == "gpsPrepare" || call.method == "gpsEndPreparation") {
                if (call.method == "gpsEndPreparation") {
                    SessionGps.endPreparation(applicationContext)
                } else if (getUnlocked() && activityVisible) {
                    SessionGps.prepare(applicationContext)
                }
                result.success(SessionGps.status(applicationContext))
                return@setMethodCallHandler
            }
            // Flow: reject if busy, prepare the snapshot on the executor, then launch the system
            // picker on the UI thread, and finish in exportPicker. FOLDER opens a document tree.
            // JPEG creates one image file named after the only item. Any other mode creates a zip
            // named "TeldaRa_" plus the first eight characters of the directory name, for example
            // "TeldaRa_abcdef12.zip".
            if (call.method == "soloExport") {
                if (exportBusy) {
                    result.error("ACTION_FAILED", "EXPORT_BUSY", null)
                    return@setMethodCallHandler
                }
                exportBusy = true
                ioExecutor.execute {
                    try {
                        // Lock state is checked on the executor, just before preparing files.
                        // error() throws IllegalStateException("LOCKED"), which the outer catch
                        // turns into ACTION_FAILED.
                        if (!getUnlocked()) error("LOCKED")
                        val mode = call.argument<String>("mode")!!
                        val exporter = SoloExport(applicationContext, archive)
                        val prepared = exporter.prepare(
                            call.argument<List<String>>("ids")!!,
                            mode,
                        )
                        runOnUiThread {
                            try {
                                // Stored before launch so the picker callback can find it. The
                                // pair is cleared again if the launch fails.
                                pendingExport = prepared to result
                                val intent = if (mode == "FOLDER") {
                                    Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                                } else {
                                    Intent(Intent.ACTION_CREATE_DOCUMENT).apply {
                                        addCategory(Intent.CATEGORY_OPENABLE)
                                        type = if (mode == "JPEG") "image/jpeg"
                                            else "application/zip"
                                        putExtra(
                                            Intent.EXTRA_TITLE,
                                            if (mode == "JPEG") prepared.items.single().name
                                            else "TeldaRa_${prepared.directory.name.take(8)}.zip",
                                        )
                                    }
                                }
                                exportPicker.launch(intent)
                            } catch (error: Exception) {
                                pendingExport = null
                                exportBusy = false
                                SoloExport(applicationContext, archive).discard(prepared)
                                result.error("ACTION_FAILED", error.message, null)
                            }
                        }
                    } catch (error: Exception) {
                        runOnUiThread {
                            exportBusy = false
                            result.error("ACTION_FAILED", error.message, null)
                        }
                    }
                }
                return@setMethodCallHandler
            }
            if (call.method == "retakeStatus") {
                // Answered synchronously on the UI thread, so it cannot wait for archive
                // construction. It reports LOCKED both when locked and when the archive is not
                // ready yet.
                if (!getUnlocked() || !::archive.isInitialized) {
                    result.error("LOCKED", "LOCKED", null)
                } else {
                    try {
                        result.success(
                            camera.retakeStatus(
                                archive,
                                call.argument<String>("id")!!,
                            ).toString(),
                        )
                    } catch (error: Exception) {
                        result.error("ACTION_FAILED", error.message, null)
                    }
                }
                return@setMethodCallHandler
            }
            if (call.method == "volumeCamera") {
                volumeCamera = call.argument<Boolean>("enabled") == true
                result.success(null)
                return@setMethodCallHandler
            }
            // On Android 13 and later, notification permission is requested at most once per
            // install. The "asked" flag is saved before the dialog opens, so dismissing it never
            // prompts again. When no request is needed, Dart just gets whether notifications are
            // enabled.
            if (call.method == "prepareGpsNotifications") {
                if (!getUnlocked() || !activityVisible) {
                    result.error("LOCKED", "LOCKED", null)
                    return@setMethodCallHandler
                }
                val prefs = getSharedPreferences("notification_prompt", MODE_PRIVATE)
                val needsPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.POST_NOTIFICATIONS,
                    ) != PackageManager.PERMISSION_GRANTED &&
                    !prefs.getBoolean("asked", false)
                if (!needsPermission) {
                    result.success(NotificationManagerCompat.from(this).areNotificationsEnabled())
                    return@setMethodCallHandler
                }
                // A second call while a request is still open gets false at once, leaving the
                // first result to be answered by onRequestPermissionsResult.
                if (notificationResult != null) {
                    result.success(false)
                    return@setMethodCallHandler
                }
                prefs.edit().putBoolean("asked", true).apply()
                notificationResult = result
                // Request code 22 is the one onRequestPermissionsResult matches to answer
                // notificationResult.
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                    22,
                )
                return@setMethodCallHandler
            }
            if (call.method == "gpsEnsure" || call.method == "gpsResume") {
                // gpsResume differs from gpsEnsure only by the recovery flag passed to
                // SessionGps.start.
                val recovery = call.method == "gpsResume"
                // The active session is read on the executor, then the GPS work moves to the UI
                // thread. Lock and visibility are checked again there because either can change
                // between the two threads.
                ioExecutor.execute {
                    try {
                        if (!getUnlocked()) error("LOCKED")
                        if (!::archive.isInitialized) error("STORAGE_UNAVAILABLE")
                        val session = archive.active()?.getString("id")
                            ?: error("NO_ACTIVE_SESSION")
                        runOnUiThread {
                            if (!getUnlocked() || !activityVisible) {
                                result.error("LOCKED", "LOCKED", null)
                                return@runOnUiThread
                            }
                            camera.selectSession(session)
                            // The threshold defaults to 8.0 when the session params or the
                            // gpsThreshold key are missing.
                            SessionGps.setThresholdM(
                                archive.active()?.getJSONObject("params")
                                    ?.optDouble("gpsThreshold", 8.0) ?: 8.0,
                            )
                            // Only STREET sessions track GPS continuously; any other mode stops
                            // SessionGps. Either way Dart gets the resulting status.
                            if (
                                archive.active()?.getJSONObject("params")
                                    ?.getString("mode") == "STREET"
                            ) {
                                SessionGps.start(applicationContext, session, recovery)
                            } else {
                                SessionGps.finish(applicationContext)
                            }
                            result.success(SessionGps.status(applicationContext))
                        }
                    } catch (error: Exception) {
                        runOnUiThread {
                            // GPS errors are reported through Diagnostics.code rather than the raw
                            // message, under the GPS_FAILED code.
                            result.error("GPS_FAILED", Diagnostics.code(error), null)
                        }
                    }
                }
                return@setMethodCallHandler
            }
            if (call.method == "gpsPause") {
                if (!getUnlocked() || !activityVisible) {
                    result.error("LOCKED", "LOCKED", null)
                } else {
                    SessionGps.pause(applicationContext)
                    result.success(SessionGps.status(applicationContext))
                }
                return@setMethodCallHandler
            }
            // Read-only camera state is returned without a lock check.
            if (call.method == "cameraControls") {
                result.success(camera.controls())
                return@setMethodCallHandler
            }
            if (call.method == "cameraZoom" || call.method == "cameraFlash") {
                if (!getUnlocked() || !activityVisible) {
                    result.error("LOCKED", "LOCKED", null)
                    return@setMethodCallHandler
                }
                if (call.method == "cameraZoom") {
                    // Accepts any Number, because Dart may send an int or a double. A missing
                    // ratio means 1.0.
                    val ratio = call.argument<Number>("ratio")?.toDouble() ?: 1.0
                    // Zoom settles asynchronously, so the result is answered from the callback
                    // rather than here.
                    camera.setZoom(ratio) { settled ->
                        settled.fold(
                            onSuccess = { result.success(it) },
                            onFailure = { result.error("CAMERA_FAILED", Diagnostics.code(it), null) },
                        )
                    }
                    return@setMethodCallHandler
                }
                try {
                    // Flash is applied synchronously. A missing mode means "OFF", and controller
                    // exceptions become CAMERA_FAILED.
                    result.success(camera.setFlash(call.argument<String>("mode") ?: "OFF"))
                } catch (error: Exception) {
                    result.error("CAMERA_FAILED", Diagnostics.code(error), null)
                }
                return@setMethodCallHandler
            }
            if (call.method == "gpsStatus") {
                result.success(camera.gpsStatus())
                return@setMethodCallHandler
            }
            if (call.method == "gpsTestProfile") {
                if (!getUnlocked() || !activityVisible) {
                    result.error("LOCKED", "LOCKED", null)
                    return@setMethodCallHandler
                }
                try {
                    // A missing profile is passed as an empty string. The selected profile name is
                    // then recorded as a diagnostic event named GPS_PROFILE_<profile>.
                    SessionGps.selectTestProfile(
                        call.argument<String>("profile") ?: "",
                    )
                    Diagnostics.record(
                        applicationContext,
                        "GPS_PROFILE_${SessionGps.testProfile}",
                    )
                    result.success(SessionGps.status(applicationContext))
                } catch (error: Exception) {
                    result.error("GPS_PROFILE_FAILED", Diagnostics.code(error), null)
                }
                return@setMethodCallHandler
            }
            if (call.method == "logError") {
                // Lets Dart errors reach the same native diagnostics store. The code defaults to
                // "FLUTTER_ERROR" and the detail to an empty string.
                Diagnostics.recordFlutter(
                    applicationContext,
                    call.argument<String>("code") ?: "FLUTTER_ERROR",
                    call.argument<String>("detail") ?: "",
                )
                result.success(null)
                return@setMethodCallHandler
            }
            if (call.method == "cameraStatus") {
                result.success(camera.lastError)
                return@setMethodCallHandler
            }
            if (call.method == "permissions") {
                val gps = call.argument<Boolean>("gps") == true
                // Coarse location is requested together with fine location. Request code 21 has no
                // dedicated branch in onRequestPermissionsResult, which only resumes the camera if
                // unlocked.
                val requested = if (gps) arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                ) else arrayOf(Manifest.permission.CAMERA)
                ActivityCompat.requestPermissions(this, requested, 21)
                // Answers immediately without waiting for the user's choice. Dart learns the
                // outcome by calling permissionStatus.
                result.success(null)
                return@setMethodCallHandler
            }
            if (call.method == "permissionStatus") {
                val gps = call.argument<Boolean>("gps") == true
                // Coarse location is not required here: camera, plus fine location when gps is
                // true, must both be granted for true.
                val required = if (gps) listOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                ) else listOf(Manifest.permission.CAMERA)
                result.success(
                    required.all {
                        ContextCompat.checkSelfPermission(this, it) ==
                            PackageManager.PERMISSION_GRANTED
                    },
                )
                return@setMethodCallHandler
            }
            if (call.method == "location") {
                result.success(
                    if (!getUnlocked() || !activityVisible) null else camera.location(),
                )
                return@setMethodCallHandler
            }
            if (call.method == "capture") {
                if (!getUnlocked() || !activityVisible) {
                    result.error("LOCKED", "Требуется PIN", null)
                    return@setMethodCallHandler
                }
                // Checked separately from the lock because capture runs on the UI thread and may
                // arrive before the executor has finished building the archive.
                if (!::archive.isInitialized || archiveInitializationFailure != null) {
                    result.error("STORAGE_UNAVAILABLE", "Хранилище пока недоступно", null)
                    return@setMethodCallHandler
                }
                // The frame argument is a JSON string that defaults to "{}". The reason and
                // replaceId arguments may be null.
                camera.take(
                    archive,
                    call.argument<String>("pointId"),
                    call.argument<String>("reason"),
                    call.argument<String>("replaceId"),
                    JSONObject(call.argument<String>("frame") ?: "{}"),
                ) { settled ->
                    settled.fold(
                        onSuccess = {
                            SyncWorker.schedule(applicationContext)
                            result.success(it)
                        },
                        onFailure = {
                            Diagnostics.record(applicationContext, "CAPTURE", it)
                            result.error(
                                "CAPTURE_FAILED",
                                it.message,
                                (it as? CapturePositionException)?.details(),
                            )
                        },
                    )
                }
                return@setMethodCallHandler
            }
            // Every remaining method runs here. Because the single-thread executor ran archive
            // construction first, the stored failure or isInitialized is final by now. LocalPin is
            // created per call on top of the archive.
            ioExecutor.execute {
                try {
                    archiveInitializationFailure?.let { throw it }
                    if (!::archive.isInitialized) throw IllegalStateException("STORAGE_UNAVAILABLE")
                    val pin = LocalPin(archive)
                    // The first group of methods works without the unlock window: bootstrap,
                    // account setup, PIN handling, lock, team enrolment and editing activity. The
                    // nested else applies the lock check to everything else.
                    val payload: Any? = when (call.method) {
                        "bootstrap" -> JSONObject()
                            .put("configured", archive.setting("profile") != null)
                            .put("pinConfigured", pin.configured())
                            .put("pinLength", pin.length())
                            .put("unlocked", getUnlocked())
                            .put("testBuild", true)
                            .toString()
                        "soloAccount" -> ApiClient(archive).solo(
                            call.argument("login")!!,
                            call.argument("password")!!,
                            call.argument("register")!!,
                            call.argument("totp"),
                        ).toString()
                        "pinCreate" -> pin.create(call.argument("pin")!!).also { grantUnlock() }
                        "pinVerify" -> pin.verify(call.argument("pin")!!).also {
                            if (it) grantUnlock()
                        }
                        "pinRecover" -> {
                            // If recover throws, grantUnlock is not reached and Dart receives
                            // ACTION_FAILED.
                            val details = pin.recover(
                                call.argument("code")!!,
                                call.argument("pin")!!,
                            )
                            grantUnlock()
                            details
                        }
                        "lock" -> {
                            // The window closes at once on the executor, and the camera pause is
                            // posted to the UI thread.
                            unlockWindow.lock()
                            runOnUiThread { camera.pause("LOCKED") }
                            null
                        }
                        "enrollTeam" -> {
                            val enrolled = ApiClient(archive).enrollTeam(
                                call.argument("invitation")!!,
                            )
                            // Enrolment makes this a team profile, so a sync run is scheduled
                            // immediately.
                            SyncWorker.schedule(applicationContext)
                            enrolled.toString()
                        }
                        "editingActivity" -> {
                            // Editing only counts as activity while the app is unlocked and
                            // visible.
                            if (getUnlocked() && activityVisible) {
                                IdleReminder.touch(applicationContext, archive)
                            }
                            null
                        }
                        else -> {
                            // "LOCKED" is the exact message the catch below uses to skip
                            // diagnostics, so locked attempts are not logged as errors.
                            if (!getUnlocked()) throw IllegalStateException("LOCKED")
                            when (call.method) {
                                "cameraSettings" -> JSONObject().put(
                                    "volume",
                                    archive.setting("volume_shutter") != "false",
                                ).toString()
                                "cameraSettingsSet" -> {
                                    archive.setSetting(
                                        "volume_shutter",
                                        (call.argument<Boolean>("volume") == true).toString(),
                                    )
                                    null
                                }
                                "sessionStart" -> archive.startSession(
                                    JSONObject(call.argument<String>("params")!!),
                                ).let { id ->
                                    IdleReminder.touch(applicationContext, archive)
                                    runOnUiThread {
                                        SessionGps.setThresholdM(
                                            archive.active()?.getJSONObject("params")
                                                ?.optDouble("gpsThreshold", 8.0) ?: 8.0,
                                        )
                                        camera.selectSession(id)
                                        if (getUnlocked() && activityVisible && archive
                                                .active()?.getJSONObject("params")
                                                ?.getString("mode") == "STREET"
                                        ) SessionGps.start(applicationContext, id)
                                    }
                                    id
                                }
                                "cameraLayoutGet" -> {
                                    val active = archive.active()
                                        ?: throw IllegalStateException("NO_ACTIVE_SESSION")
                                    val sessionKey =
                                        "camera_layout_${active.getString("id")}"
                                    // A per-session layout saved with cameraLayoutSet takes
                                    // precedence over the layout in the session params.
                                    archive.setting(sessionKey)
                                        ?: active.getJSONObject("params")
                                            .getJSONObject("photoLayout").toString()
                                }
                                "cameraLayoutSet" -> {
                                    val active = archive.active()
                                        ?: throw IllegalStateException("NO_ACTIVE_SESSION")
                                    // Layouts are normalised through PreparedPhotoRenderer.layout
                                    // before saving. They are stored both for this session and as
                                    // the default for its mode, which layoutPreference reads
                                    // later.
                                    val layout = PreparedPhotoRenderer.layout(
                                        JSONObject(call.argument<String>("layout")!!),
                                    ).toString()
                                    archive.setSetting("camera_layout_${active.getString("id")}", layout)
                                    archive.setSetting(
                                        "photo_layout_${active.getJSONObject("params").getString("mode")}",
                                        layout,
                                    )
                                    null
                                }
                                "cameraCrosshair" -> {
                                    val active = archive.active()
                                        ?: throw IllegalStateException("NO_ACTIVE_SESSION")
                                    val key = "camera_crosshair_${active.getString("id")}"
                                    // The kind is optional. When given, it must be one of -1, 0,
                                    // 1, 2, 3 or 5; 4, for example, fails require with
                                    // IllegalArgumentException. The saved value, or else the
                                    // session's crosshair, is returned.
                                    call.argument<Int>("kind")?.also { kind ->
                                        require(kind in listOf(-1, 0, 1, 2, 3, 5))
                                        archive.setSetting(key, kind.toString())
                                    }
                                    archive.setting(key)?.toIntOrNull()
                                        ?: active.getJSONObject("params").getInt("crosshair")
                                }
                                "cameraFloorGet" -> {
                                    // Returns null when there is no active session or no floor has
                                    // been saved for it.
                                    archive.active()?.getString("id")?.let { session ->
                                        archive.setting("camera_floor_$session")?.toIntOrNull()
                                    }
                                }
                                "cameraFloor" -> {
                                    val session = archive.active()?.getString("id")
                                        ?: throw IllegalStateException("NO_ACTIVE_SESSION")
                                    val floor = call.argument<Number>("floor")!!.toInt()
                                    // Accepts -99 through 999, because the upper bound 1000 is
                                    // exclusive.
                                    require(floor in -99 until 1000)
                                    // An explicit pointId wins. Otherwise the session's saved
                                    // camera point is used, and an empty saved string counts as no
                                    // point.
                                    val point = call.argument<String>("pointId")
                                        ?: archive.setting("camera_point_$session")?.takeIf {
                                            it.isNotEmpty()
                                        }
                                    // The floor is checked against the point before it is saved,
                                    // so a checkFloor exception leaves the stored floor unchanged.
                                    archive.checkFloor(point, floor)
                                    archive.setSetting("camera_floor_$session", floor.toString())
                                    null
                                }
                                "markProblem" -> {
                                    // Only whether a session exists is sent, not its id.
                                    val session = if (archive.active() != null) "SESSION_ACTIVE"
                                        else "NO_ACTIVE_SESSION"
                                    TestDiagnostics(archive).mark(
                                        call.argument<String>("comment") ?: "",
                                        session,
                                        call.argument<Number>("at")?.toLong()
                                            ?: System.currentTimeMillis(),
                                    ).also {
                                        Diagnostics.recordFlutter(
                                            applicationContext,
                                            "TEST_MARK",
                                            it.getString("id"),
                                        )
                                        SyncWorker.schedule(applicationContext)
                                    }.toString()
                                }
                                "photoHistory" -> JSONObject().put(
                                    "items",
                                    TestDiagnostics(archive).history(
                                        call.argument<String>("id")!!,
                                    ),
                                ).toString()
                                "previousSession" -> archive.setting(
                                    "previous_session_params",
                                )
                                "testName" -> {
                                    TestDiagnostics(archive).name(
                                        call.argument<String>("name") ?: "",
                                    )
                                    SyncWorker.schedule(applicationContext)
                                    null
                                }
                                "testReport" -> TestDiagnostics(archive).report().toString()
                                "serverProbe" -> {
                                    // Elapsed time is measured around the blocking health request
                                    // and added to the server's JSON reply.
                                    val started = System.currentTimeMillis()
                                    ApiClient(archive).request("/api/v1/health/ready")
                                        .put(
                                            "elapsedMs",
                                            System.currentTimeMillis() - started,
                                        )
                                        .toString()
                                }
                                "sessionFinish" -> {
                                    // The archive is finished first, then GPS and camera state are
                                    // cleared on the UI thread, and a sync run is scheduled.
                                    archive.finishSession()
                                    runOnUiThread {
                                        SessionGps.finish(applicationContext)
                                        camera.selectSession(null)
                                    }
                                    SyncWorker.schedule(applicationContext)
                                    null
                                }
                                "diagnostics" -> {
                                    val connectivity = getSystemService(
                                        Context.CONNECTIVITY_SERVICE,
                                    ) as ConnectivityManager
                                    val network = connectivity.activeNetwork
                                    // "network" requires an active network with INTERNET
                                    // capability. "internetValidated" separately reports the
                                    // VALIDATED capability of the same active network.
                                    val networkReady = network != null &&
                                        connectivity.getNetworkCapabilities(network)
                                            ?.hasCapability(
                                                NetworkCapabilities.NET_CAPABILITY_INTERNET,
                                            ) == true
                                    val gps = camera.gpsStatus()
                                    Diagnostics.report(applicationContext)
                                        .put("collectedAt", System.currentTimeMillis())
                                        .put(
                                            "testName",
                                            archive.setting("test_name") ?: "",
                                        )
                                        .put(
                                            "testReportSent",
                                            archive.setting("test_report_sent"),
                                        )
                                        .put("network", networkReady)
                                        .put(
                                            "internetValidated",
                                            connectivity.activeNetwork?.let { current ->
                                                connectivity.getNetworkCapabilities(current)
                                                    ?.hasCapability(
                                                        NetworkCapabilities.NET_CAPABILITY_VALIDATED,
                                                    )
                                            } == true,
                                        )
                                        .put(
                                            "gps",
                                            JSONObject(gps),
                                        )
                                        .put(
                                            "nickname",
                                            JSONObject(
                                                archive.setting("profile") ?: "{}",
                                            ).optString("display_name"),
                                        )
                                        .put(
                                            "queue",
                                            archive.snapshot()
                                                .getJSONArray("photos").length(),
                                        )
                                        .put(
                                            "lastSyncSuccess",
                                            archive.setting("sync_success"),
                                        )
                                        .put(
                                            "cameraPermission",
                                            ContextCompat.checkSelfPermission(
                                                this,
                                                Manifest.permission.CAMERA,
                                            ) == PackageManager.PERMISSION_GRANTED,
                                        )
                                        .put(
                                            "locationPermission",
                                            ContextCompat.checkSelfPermission(
                                                this,
                                                Manifest.permission.ACCESS_FINE_LOCATION,
                                            ) == PackageManager.PERMISSION_GRANTED,
                                        )
                                        .put("gpsAccuracy", gps["accuracy"] ?: JSONObject.NULL)
                                        .put("gpsAgeMs", gps["ageMs"] ?: JSONObject.NULL)
                                        .put(
                                            "syncError",
                                            archive.setting("sync_error") ?: "",
                                        )
                                        .toString()
                                }
                                "snapshot" -> archive.snapshot().toString()
                                "workNoticeRead" -> {
                                    // The id may be null; it is passed to the archive as it is.
                                    archive.readNotices(call.argument("id"))
                                    null
                                }
                                "workNoticeTarget" -> archive.noticeTarget(
                                    call.argument<String>("id")!!,
                                ).toString()
                                "workNoticeHide" -> {
                                    archive.dismissNotice(call.argument<String>("id")!!)
                                    null
                                }
                                "workNoticeHideRead" -> {
                                    archive.hideReadNotices()
                                    null
                                }
                                "syncRetry" -> {
                                    // Only team profiles may force a sync. With no profile stored,
                                    // the !! throws instead, and either way Dart gets
                                    // ACTION_FAILED.
                                    check(
                                        JSONObject(archive.setting("profile")!!)
                                            .getString("kind") == "TEAM",
                                    )
                                    // The second argument to schedule is true on the forced paths:
                                    // retry, send all and send.
                                    SyncWorker.schedule(applicationContext, true)
                                    null
                                }
                                "idleDismiss" -> {
                                    IdleReminder.dismiss(applicationContext, archive)
                                    null
                                }
                                "cleanupHours" -> archive.cleanupHours()
                                "cleanupSet" -> {
                                    // After the retention hours change, sent sessions are cleaned
                                    // at once and the worker is rescheduled.
                                    archive.setCleanupHours(call.argument<Number>("hours")!!.toInt())
                                    archive.cleanupSentSessions()
                                    ArchiveCleanupWorker.schedule(applicationContext)
                                    null
                                }
                                "cleanupSentSessions" -> archive.cleanupSentSessions(
                                    call.argument<List<String>>("ids") ?: emptyList(),
                                )
                                "cleanupSummary" -> archive.cleanupSummary().toString()
                                "sessionsSendAll" -> ManualDelivery(archive).sendAll(
                                    call.argument<List<String>>("ids") ?: emptyList(),
                                ).also { SyncWorker.schedule(applicationContext, true) }.toString()
                                "sessionSend" -> ManualDelivery(archive)
                                    .send(
                                        call.argument<String>("id")!!,
                                        call.argument<Boolean>("retry") == true,
                                    )
                                    .also { SyncWorker.schedule(applicationContext, true) }
                                    .toString()
                                "pointPurge" -> {
                                    archive.purgePoint(
                                        call.argument<String>("id")!!,
                                        call.argument<String>("reason") ?: "",
                                    )
                                    // The purge is queued for sync right away.
                                    SyncWorker.schedule(applicationContext)
                                    null
                                }
                                "soloSessionDelete" -> {
                                    archive.deleteSoloSession(call.argument<String>("id")!!)
                                    null
                                }
                                "catalog" -> archive.setting("catalog")
                                "refresh" -> {
                                    ApiClient(archive).refresh()
                                    null
                                }
                                "reenrollTeam" -> {
                                    // After re-enrolment succeeds, GPS stops, the window closes
                                    // and the camera pauses, so the new profile starts locked.
                                    // Note that SessionGps.finish runs on the executor here.
                                    ApiClient(archive).reenrollTeam(
                                        call.argument<String>("invitation")!!,
                                        call.argument<Boolean>("confirmed") == true,
                                    ).also {
                                        SessionGps.finish(applicationContext)
                                        unlockWindow.lock()
                                        runOnUiThread { camera.pause("PROFILE_CHANGED") }
                                        SyncWorker.schedule(applicationContext)
                                    }.toString()
                                }
                                "profile" -> archive.setting("profile")
                                "teamNoticeAccept" -> {
                                    val profile = JSONObject(archive.setting("profile")!!)
                                    // check throws IllegalStateException unless the profile kind
                                    // is TEAM. The acknowledgement is tied to the current
                                    // device_id.
                                    check(profile.getString("kind") == "TEAM")
                                    archive.setSetting(
                                        "team_notice_device",
                                        profile.getString("device_id"),
                                    )
                                    null
                                }
                                "teamNoticeAcknowledged" -> {
                                    val profile = JSONObject(archive.setting("profile")!!)
                                    val deviceId = profile.optString("device_id")
                                    // True only when the profile has a non-blank device_id equal
                                    // to the stored one, so a profile with a new device id must
                                    // accept the notice again.
                                    deviceId.isNotBlank() &&
                                        archive.setting("team_notice_device") == deviceId
                                }
                                "workNotices" -> JSONObject()
                                    .put("items", archive.notices())
                                    .put(
                                        "profileKind",
                                        JSONObject(archive.setting("profile") ?: "{}")
                                            .optString("kind"),
                                    )
                                    .toString()
                                "cameraPoint" -> {
                                    // Pending retakes are cleared on the UI thread before the
                                    // selected point changes. The id may be null.
                                    runOnUiThread { camera.clearRetakes() }
                                    archive.selectCameraPoint(call.argument<String>("id"))
                                    null
                                }
                                "pointCancel" -> {
                                    archive.cancelPoint(call.argument<String>("id")!!)
                                    SyncWorker.schedule(applicationContext)
                                    null
                                }
                                "manualPoint" -> {
                                    archive.manualPoint(call.argument<Boolean>("enabled") == true)
                                    null
                                }
                                "photoDraft" -> {
                                    // Drafts carry a version number that is passed on to the
                                    // archive with the draft.
                                    archive.saveDraft(
                                        call.argument<String>("id")!!,
                                        JSONObject(call.argument<String>("draft")!!),
                                        call.argument<Number>("version")!!.toInt(),
                                    )
                                    null
                                }
                                "photoEditSave" -> {
                                    archive.finalizeEdit(
                                        call.argument<String>("id")!!,
                                        call.argument<Number>("version")!!.toInt(),
                                    )
                                    null
                                }
                                "photoImage" -> archive.readPhoto(call.argument<String>("id")!!)
                                "thumbnail" -> {
                                    // Scales the photo so its longer side is at most 640 px and
                                    // never enlarges it. A 4000×3000 image gives ratio 0.16 and a
                                    // 640×480 thumbnail; a 500×300 image keeps ratio 1.0 and its
                                    // size.
                                    val bytes = archive.readPhoto(call.argument<String>("id")!!)
                                    val source = BitmapFactory.decodeByteArray(
                                        bytes,
                                        0,
                                        bytes.size,
                                    )
                                    val ratio = min(
                                        1.0,
                                        640.0 / maxOf(source.width, source.height),
                                    )
                                    val scaled = Bitmap.createScaledBitmap(
                                        source,
                                        (source.width * ratio).toInt(),
                                        (source.height * ratio).toInt(),
                                        true,
                                    )
                                    val output = ByteArrayOutputStream()
                                    scaled.compress(Bitmap.CompressFormat.JPEG, 75, output)
                                    // createScaledBitmap can return the source itself when the
                                    // size is unchanged, so the scaled copy is recycled only if it
                                    // is a different object.
                                    if (scaled !== source) scaled.recycle()
                                    source.recycle()
                                    output.toByteArray()
                                }
                                "photoDelete" -> {
                                    archive.deleteBeforeTransmission(call.argument<String>("id")!!)
                                    null
                                }
                                "manualReasons" -> JSONObject()
                                    .put(
                                        "points",
                                        archive.pendingManualReasons(
                                            call.argument<String>("session")!!,
                                        ),
                                    ).toString()
                                "manualReason" -> {
                                    archive.manualReason(
                                        call.argument<String>("id")!!,
                                        call.argument<String>("reason")!!,
                                    )
                                    null
                                }
                                "layoutPreference" -> archive
                                    .setting("photo_layout_${call.argument<Any>("mode")}")
                                    ?: PreparedPhotoRenderer.layout(null).toString()
                                "memorySummary" -> archive.memorySummary().toString()
                                "layoutPreferenceSet" -> {
                                    val mode = call.argument<String>("mode")!!
                                    // Only STREET and ENTRANCE have per-mode layout defaults.
                                    require(mode in listOf("STREET", "ENTRANCE"))
                                    archive.setSetting(
                                        "photo_layout_$mode",
                                        PreparedPhotoRenderer.layout(
                                            JSONObject(call.argument<String>("layout")!!),
                                        ).toString(),
                                    )
                                    null
                                }
                                else -> throw IllegalStateException("METHOD_UNAVAILABLE")
                            }
                        }
                    }
                    // Payloads are built on the executor and always answered on the UI thread.
                    runOnUiThread { result.success(payload) }
                } catch (error: Exception) {
                    // Lock refusals are expected and skipped. Every other failure is recorded
                    // under the method name before Dart gets ACTION_FAILED.
                    if (error.message != "LOCKED") {
                        Diagnostics.record(applicationContext, call.method, error)
                    }
                    runOnUiThread { result.error("ACTION_FAILED", error.message, null) }
                }
            }
        }
    }

    /**
     * Records user activity for the idle reminder at most once per second. With inputs at 10 000
     * ms and 10 400 ms, only the first one counts. Nothing is recorded while locked or before the
     * archive exists, and touch failures are swallowed.
     */
    override fun onUserInteraction() {
        super.onUserInteraction()
        val now = SystemClock.elapsedRealtime()
        if (now - lastInputAt < 1_000 || !::archive.isInitialized || !getUnlocked()) return
        lastInputAt = now
        ioExecutor.execute {
            runCatching { IdleReminder.touch(applicationContext, archive) }
        }
    }

    /**
     * Volume keys act as a shutter only when Dart enabled volumeCamera and the app is unlocked;
     * otherwise the system handles them. Checking repeatCount 0 means a held key fires once, and
     * the press is still consumed so the volume does not change.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (!volumeCamera || !getUnlocked()) return super.onKeyDown(keyCode, event)
            if (event.repeatCount == 0) {
                channel?.invokeMethod("volumeShutter", null)
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * The matching key-up is consumed under the same conditions, so releasing the key does not
     * change the volume either.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (
            (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) &&
            volumeCamera &&
            getUnlocked()
        ) {
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * For code 22, the pending notification result gets whether notifications are enabled now, not
     * the raw grant result. For any code, the camera resumes if unlocked, for example right after
     * camera permission is granted.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 22) {
            notificationResult?.success(
                NotificationManagerCompat.from(this).areNotificationsEnabled(),
            )
            notificationResult = null
        }
        if (!getUnlocked()) return
        if (::camera.isInitialized) camera.resume()
    }


    override fun onStart() {
        super.onStart()
        // From here on, the camera predicate and the unlocked-and-visible checks can pass again.
        activityVisible = true
    }

    override fun onStop() {
        // Visibility is cleared before the pause. The unlock window is told the time the app went
        // to the background, and any GPS preparation is ended.
        activityVisible = false
        unlockWindow.background(SystemClock.elapsedRealtime())
        if (::camera.isInitialized) camera.pause()
        SessionGps.endPreparation(applicationContext)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Bars are reapplied and a due idle reminder is checked on the executor, with failures
        // swallowed.
        applySystemBars()
        if (::archive.isInitialized) {
            ioExecutor.execute {
                runCatching { IdleReminder.check(applicationContext, archive) }
            }
        }
        val keyguard = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // UnlockWindow.resume is given the current time and the keyguard state. The camera resumes
        // only when it returns true and the camera exists.
        if (
            unlockWindow.resume(SystemClock.elapsedRealtime(), keyguard.isKeyguardLocked) &&
            ::camera.isInitialized
        ) {
            camera.resume()
        }
    }

    override fun onDestroy() {
        // An export still waiting for the picker is answered as cancelled, and its files are
        // discarded on the executor.
        pendingExport?.let { pending ->
            pendingExport = null
            pending.second.success(JSONObject().put("cancelled", true).toString())
            ioExecutor.execute { SoloExport(applicationContext, archive).discard(pending.first) }
        }
        // Tasks already queued still run; the thread ends after them.
        ioExecutor.shutdown()
        // A pending notification prompt is answered false so Dart is not left waiting. After that
        // the receiver is unregistered and the camera is disposed with reason "DESTROYED".
        notificationResult?.success(false)
        notificationResult = null
        unregisterReceiver(screenReceiver)
        if (::camera.isInitialized) camera.dispose("DESTROYED")
        super.onDestroy()
    }
}
