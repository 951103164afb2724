/*
 * Runs a CameraX back-camera preview and JPEG capture on a PreviewView, plus zoom, flash and a
 * 30-second retake window per photo. attach binds asynchronously once the view has a size, and
 * tags every bind with a generation number so callbacks from an earlier attach or a pause are
 * dropped. take checks camera state, the retake context or a usable GPS fix, and the archive
 * preflight. It then captures on the writer thread, crops, rotates and downscales the image, saves
 * it through LocalArchive, and hops back to the main executor to clear busy and record the retake
 * window. While busy is set, zoom, flash and capture calls are rejected and layout-driven rebinds
 * wait for releaseCapture.
 */
package app.teldara.core

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.lifecycle.LifecycleOwner
import teldara.offline.GeoFix
import teldara.offline.captureCrop
import org.json.JSONObject
import java.lang.ref.WeakReference
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min

class CameraController(
    internal val context: Context,
    internal val owner: LifecycleOwner,
    internal val canUseCamera: () -> Boolean = { true },
) {
    internal val main = ContextCompat.getMainExecutor(context)
    // A single thread, so image decoding and saving run off the main thread one capture at a time.
    private val writer = Executors.newSingleThreadExecutor()
    // Held weakly so the view is not kept alive; resume and deferred rebinds read it back.
    private var viewRef: WeakReference<PreviewView>? = null
    private var layoutListener: View.OnLayoutChangeListener? = null
    internal var cameraProvider: ProcessCameraProvider? = null
    internal var boundCamera: Camera? = null
    internal var capture: ImageCapture? = null
    // Set just before takePicture and cleared only in releaseCapture.
    private var busy = false
    private val handler = Handler(Looper.getMainLooper())
    // Set by the relayout listener when a size change arrives mid-capture; releaseCapture consumes
    // it.
    private var needsRebind = false
    internal var attached = false
    @Volatile var lastError: String? = null
        internal set
    /** photoId ごとの再撮影受付開始時刻 (elapsedRealtime)。 */
    internal val retakes = mutableMapOf<String, Long>()
    fun clearRetakes() = retakes.clear()
    fun retakeStatus(archive: LocalArchive, id: String): JSONObject {
        val ctx = archive.captureContext(id)
        val start = retakes[id]
        // Milliseconds left in the 30 s window: a window opened 10 s ago gives 20_000, one opened
        // 31 s ago gives 0, and no entry gives 0.
        val quick = if (start == null) 0L else max(0L, 30_000L - (SystemClock.elapsedRealtime() - start))
        val persistedQuick = if (ctx.optBoolean("transmitted")) 0L else quick
        return ctx.put("quickRemainingMs", persistedQuick)
    }
    fun gpsStatus(): Map<String, Any?> = SessionGps.status(context)
    internal var desiredZoom = 1f
    // Incremented by attach and pause so bind and relayout callbacks from older attaches return
    // early.
    private var generation = 0
    // Incremented by each setZoom, attach and pause so an older zoom listener reports failure
    // instead of applying.
    private var zoomGeneration = 0
    private var zoomApplying = false
    private var controlSession: String? = null
    internal var flashMode = ImageCapture.FLASH_MODE_OFF

    fun selectSession(id: String?) {
        // Selecting the same id again keeps zoom, flash and retake windows; only a change resets
        // them.
        if (controlSession != id) {
            controlSession = id
            desiredZoom = 1f
            flashMode = ImageCapture.FLASH_MODE_OFF
            clearRetakes()
            capture?.flashMode = flashMode
            if (boundCamera != null && attached && canUseCamera()) {
                setZoom(1.0) { result -> if (result.isFailure) lastError = "ZOOM_UNAVAILABLE" }
            }
        }
    }
    // Without a zoom state it reports desiredZoom and a 1..1 range.
    fun controls(): Map<String, Any> = boundCamera?.cameraInfo?.zoomState?.value.let { zoom ->
        mapOf(
            "ready" to (attached && capture != null && canUseCamera()),
            "zoomRatio" to (zoom?.zoomRatio ?: desiredZoom).toDouble(),
            "minZoom" to (zoom?.minZoomRatio ?: 1f).toDouble(),
            "maxZoom" to (zoom?.maxZoomRatio ?: 1f).toDouble(),
            "hasFlash" to (boundCamera?.cameraInfo?.hasFlashUnit() == true),
            "flashMode" to when (flashMode) { ImageCapture.FLASH_MODE_AUTO -> "AUTO"; ImageCapture.FLASH_MODE_ON -> "ON"; else -> "OFF" },
            "applying" to zoomApplying,
        )
    }
    fun setZoom(ratio: Double, done: (Result<Map<String, Any>>) -> Unit) {
        val camera = boundCamera
        if (!canUseCamera() || !attached || camera == null) return done(Result.failure(IllegalStateException("CAMERA_UNAVAILABLE")))
        if (busy) return done(Result.failure(IllegalStateException("CAPTURE_BUSY")))
        val zoom = camera.cameraInfo.zoomState.value
        if (!ratio.isFinite() || zoom == null) return done(Result.failure(IllegalStateException("ZOOM_UNAVAILABLE")))
        // Out-of-range requests are clamped, e.g. 12.0 on a 1–8 camera becomes 8.
        val value = ratio.toFloat().coerceIn(zoom.minZoomRatio, zoom.maxZoomRatio)
        val gen = ++zoomGeneration
        zoomApplying = true
        val future = try { camera.cameraControl.setZoomRatio(value) } catch (e: Exception) {
            zoomApplying = false
            return done(Result.failure(IllegalStateException("ZOOM_UNAVAILABLE")))
        }
        future.addListener({
            // A superseded listener leaves zoomApplying alone, because the newer request or attach
            // owns that flag.
            if (gen != zoomGeneration || !attached) return@addListener done(Result.failure(IllegalStateException("CAMERA_UNAVAILABLE")))
            zoomApplying = false
            // desiredZoom changes only after the camera confirms, so a rebind reapplies the last
            // confirmed ratio.
            val applied = runCatching { future.get(); desiredZoom = value; if (lastError == "ZOOM_UNAVAILABLE") lastError = null; controls() }
            done(applied.fold({ Result.success(it) }, { Result.failure(IllegalStateException("ZOOM_UNAVAILABLE")) }))
        }, main)
    }
    fun setFlash(mode: String): Map<String, Any> {
        if (!canUseCamera() || !attached || capture == null) throw IllegalStateException("CAMERA_UNAVAILABLE")
        if (busy) throw IllegalStateException("CAPTURE_BUSY")
        if (boundCamera?.cameraInfo?.hasFlashUnit() != true) throw IllegalStateException("FLASH_UNAVAILABLE")
        // Unknown mode strings fail without changing the stored mode.
        flashMode = when (mode) {
            "OFF" -> ImageCapture.FLASH_MODE_OFF
            "ON" -> ImageCapture.FLASH_MODE_ON
            "AUTO" -> ImageCapture.FLASH_MODE_AUTO
            else -> throw IllegalStateException("FLASH_UNAVAILABLE")
        }
        // The stored mode also feeds the ImageCapture builder on the next bind.
        capture?.flashMode = flashMode
        return controls()
    }
    private fun releaseCapture() {
        busy = false
        if (needsRebind && attached) {
            needsRebind = false
            // The rebind is posted rather than called inline, and it is skipped if the controller
            // detached in between.
            handler.post { if (attached) viewRef?.get()?.let(::attach) }
        }
    }

    fun attach(view: PreviewView) {
        // The relayout listener belongs to the previous view and must not fire attach for it.
        val previousView = viewRef?.get(); layoutListener?.let { previousView?.removeOnLayoutChangeListener(it) }
        viewRef = WeakReference(view)
        if (!canUseCamera()) { attached = false; return }
        attached = true
        // Without permission, attached stays true but nothing is bound; resume retries because
        // capture is still null.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return
        val gen = ++generation
        zoomGeneration++; zoomApplying = false
        capture = null; boundCamera = null; lastError = null

        // Needs a laid-out view: the viewPort is null before layout, and that case ends as
        // CAMERA_UNAVAILABLE.
        fun bind() {
            if (gen != generation || !attached || !canUseCamera()) return
            val future = try { ProcessCameraProvider.getInstance(context) } catch (e: Exception) {
                lastError = "CAMERA_UNAVAILABLE"; Diagnostics.record(context, "CAMERA_ATTACH", e); return
            }
            future.addListener({
                if (gen != generation || !attached || !canUseCamera()) return@addListener
                try {
                    val provider = future.get(); cameraProvider = provider
                    val preview = Preview.Builder().build().apply { setSurfaceProvider(view.surfaceProvider) }
                    val imageCapture = ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).setJpegQuality(85).setFlashMode(flashMode).build()
                    val useCaseGroup = UseCaseGroup.Builder()
                        .setViewPort(view.viewPort ?: throw IllegalStateException("CAMERA_UNAVAILABLE"))
                        .addUseCase(preview)
                        .addUseCase(imageCapture)
                        .build()
                    // Clears any earlier use cases so only this preview and capture pair is bound
                    // to the owner.
                    provider.unbindAll()
                    val bound = provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, useCaseGroup)
                    boundCamera = bound
                    capture = imageCapture
                    val zoom = bound.cameraInfo.zoomState.value
                    // A zoom kept from the previous binding is clamped to the new camera's range
                    // and reapplied unless it is 1.
                    desiredZoom = desiredZoom.coerceIn(zoom?.minZoomRatio ?: 1f, zoom?.maxZoomRatio ?: 1f)
                    if (desiredZoom != 1f) setZoom(desiredZoom.toDouble()) { if (it.isFailure) lastError = "ZOOM_UNAVAILABLE" }
                } catch (e: Exception) {
                    capture = null; boundCamera = null; lastError = "CAMERA_UNAVAILABLE"
                    Diagnostics.record(context, "CAMERA_ATTACH", e)
                }
            }, main)
        }

        // A view that is already sized binds now; otherwise a one-shot listener binds after the
        // first layout.
        if (ViewCompat.isLaidOut(view) && !view.isLayoutRequested) bind()
        else view.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
            override fun onLayoutChange(view: View, l: Int, t: Int, r: Int, b: Int, ol: Int, ot: Int, or: Int, ob: Int) {
                view.removeOnLayoutChangeListener(this); bind()
            }
        })

        // サイズが変わったら再バインドする (撮影中は完了後に回す)
        val listener = View.OnLayoutChangeListener { _, l, t, r, b, ol, ot, or, ob ->
            val oldWidth = or - ol; val oldHeight = ob - ot
            // Skips the first layout (old size 0) and fires only on a real size change, e.g.
            // 1080×1920 to 1920×1080 on rotation.
            if (oldWidth > 0 && oldHeight > 0 && (r - l != oldWidth || b - t != oldHeight) && attached) {
                // The posted attach runs only if no pause or newer attach happened and the view is
                // still the current one.
                if (busy) needsRebind = true else handler.post { if (attached && generation == gen && viewRef?.get() === view) attach(view) }
            }
        }
        view.addOnLayoutChangeListener(listener); layoutListener = listener
    }

    fun location(): Map<String, Any?>? {
        if (!SessionGps.permitted(context) || !SessionGps.enabled(context) || !SessionGps.serviceRunning) return null
        val snapshot = SessionGps.fixes.snapshot(SystemClock.elapsedRealtimeNanos())
        if (!snapshot.active) return null
        val current = snapshot.last ?: return null
        // ageMs is -1 when the fix age cannot be computed.
        return mapOf("latitude" to current.fix.latitude, "longitude" to current.fix.longitude, "accuracy" to current.fix.accuracyM, "ageMs" to (current.ageMs(snapshot.nowNanos) ?: -1L))
    }

    /** 通常撮影・再撮影 API。retake は端末 monotonic 経過で確認する。 */
    fun take(archive: LocalArchive, point: String?, reason: String?, replaceId: String? = null, frame: JSONObject = JSONObject(), done: (Result<String>) -> Unit) {
        // A capture during a zoom change is refused so the frame is not taken mid-transition.
        if (busy || zoomApplying) return done(Result.failure(IllegalStateException("CAPTURE_BUSY")))
        if (!attached || !canUseCamera()) return done(Result.failure(IllegalStateException("CAMERA_UNAVAILABLE")))
        val startedAt = SystemClock.elapsedRealtime()
        val ctx = replaceId?.let { try { archive.captureContext(it) } catch (e: Exception) { return done(Result.failure(e)) } }
        // The stored position is reused only if the photo is not transmitted and its window began
        // 0–30 000 ms before now; at 31 s, valid is null.
        val valid = ctx?.takeIf { !it.optBoolean("transmitted") && replaceId?.let { id -> retakes[id] }?.let { start -> startedAt - start in 0..30_000L } == true }
        try {
            if (ctx?.optBoolean("replacementPending") == true) throw IllegalStateException("REPLACEMENT_PENDING")
            // The floor comes from the frame metadata and is null when absent or JSON null.
            archive.checkFloor(point, if (frame.has("floor") && !frame.isNull("floor")) frame.getInt("floor") else null)
        } catch (e: Exception) { return done(Result.failure(e)) }
        // ENTRANCE sessions need no GPS and save without a position.
        val session = archive.active(); val entrance = session?.getJSONObject("params")?.getString("mode") == "ENTRANCE"
        val snapshot = SessionGps.fixes.snapshot(SystemClock.elapsedRealtimeNanos())
        val gps = snapshot.usable?.takeIf { SessionGps.permitted(context) && SessionGps.enabled(context) && SessionGps.serviceRunning }
        // A normal capture with no usable fix fails with a code mapped from the GPS status state.
        if (!entrance && valid == null && gps == null) {
            val code = when (gpsStatus()["state"]) {
                "PERMISSION" -> "GPS_PERMISSION"
                "OFF" -> "GPS_DISABLED"
                "PAUSED" -> "GPS_PAUSED"
                "STALE" -> "GPS_STALE"
                else -> "GPS_WAIT"
            }
            Diagnostics.gps(context, "CAPTURE_WAIT", snapshot)
            return done(Result.failure(IllegalStateException(code)))
        }
        // Position source: none for entrance, the stored coordinates for a valid retake, otherwise
        // the current fix.
        val selected = when { entrance -> null; valid != null -> GeoFix(valid.getDouble("latitude"), valid.getDouble("longitude"), valid.getDouble("accuracy")); else -> gps!!.fix }
        // Copies the frame object before adding keys, so the caller's object is left unchanged.
        val metadata = JSONObject(frame.toString()).put("shutterAt", System.currentTimeMillis())
        if (!entrance && valid == null) {
            // Wall-clock time of the fix, e.g. now 1_000_000 ms with a 1_500 ms old fix gives
            // 998_500.
            val fixedAt = System.currentTimeMillis() - gps!!.ageMs(snapshot.nowNanos)!!
            metadata.put("gpsFixedAt", fixedAt)
        }
        // A new capture opens a window at startedAt; a retake inherits the original photo's start,
        // so the 30 s do not restart.
        val validStart = if (replaceId == null) startedAt else retakes[replaceId]?.takeIf { startedAt - it in 0..30_000L }
        val policyReason = valid?.getJSONObject("policy")?.optString("reason") ?: reason
        if (!entrance && valid == null) {
            // The check is logged even when it passes; only a non-null code rejects the capture.
            val evaluated = runCatching { archive.preflight(selected, point, reason) }
            val preflight = evaluated.getOrElse { return done(Result.failure(it)) }
            val error = CapturePositionException(preflight, gps!!.ageMs(snapshot.nowNanos)!!)
            Diagnostics.capturePosition(context, error)
            if (preflight.code != null) return done(Result.failure(error))
        }
        val imageCapture = capture ?: run { busy = false; return done(Result.failure(IllegalStateException("CAMERA_UNAVAILABLE"))) }
        // The generation is snapshotted so a retake window is recorded only if the same attach is
        // still live.
        busy = true; val gen = generation
        try { imageCapture.takePicture(writer, object : ImageCapture.OnImageCapturedCallback() {
            override fun onCaptureSuccess(image: ImageProxy) = try {
                val useRetake = valid != null && !entrance
                val buffer = image.planes[0].buffer; val bytes = ByteArray(buffer.remaining()).also { buffer.get(it) }
                val decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: throw IllegalStateException("INVALID_CAMERA_IMAGE")
                // Maps the ImageProxy cropRect onto the decoded bitmap's size through captureCrop.
                val crop = captureCrop(decoded.width, decoded.height, image.cropRect.left, image.cropRect.top, image.cropRect.right, image.cropRect.bottom)
                val transform = Matrix().apply { postRotate(image.imageInfo.rotationDegrees.toFloat()) }
                // Cropping and rotation by rotationDegrees happen in one createBitmap call.
                val rotated = Bitmap.createBitmap(decoded, crop.left, crop.top, crop.width, crop.height, transform, true)
                // Caps the long side at 2560 px, e.g. 4000×3000 scales by 0.64 to 2560×1920;
                // smaller images keep factor 1.
                val scaled = min(1.0, 2560.0 / maxOf(rotated.width, rotated.height))
                val encodedBitmap = Bitmap.createScaledBitmap(rotated, (rotated.width * scaled).toInt(), (rotated.height * scaled).toInt(), true)
                val item = try {
                    // The window is checked again because decoding takes time after the shutter.
                    if (valid != null && SystemClock.elapsedRealtime() - validStart!! !in 0..30_000L) throw IllegalStateException("RETAKE_EXPIRED")
                    archive.saveCapture(ByteArray(0), selected, point, policyReason, replaceId, metadata, useRetake, encodedBitmap)
                } finally { if (encodedBitmap !== rotated) encodedBitmap.recycle(); if (rotated !== decoded) rotated.recycle(); decoded.recycle() }
                if (!entrance && selected != null) Diagnostics.firstCapture(context, selected)
                item.put("retakeRemainingMs", validStart?.let { max(0L, 30_000L - (SystemClock.elapsedRealtime() - it)) } ?: 0L)
                // Retake map and busy changes run on the main executor, like the rest of the
                // controller state.
                main.execute {
                    releaseCapture()
                    if (replaceId != null) retakes.remove(replaceId)
                    // Drops expired windows so the map does not keep growing.
                    retakes.entries.removeAll { SystemClock.elapsedRealtime() - it.value > 30_000L }
                    // The new photo gets validStart, so retaking a retake still counts from the
                    // first capture.
                    if (validStart != null && attached && gen == generation) retakes[item.getString("photoId")] = validStart
                    done(Result.success(item.toString()))
                }
            } catch (error: Exception) { main.execute { releaseCapture(); done(Result.failure(error)) } } finally { image.close() }
            override fun onError(error: ImageCaptureException) { main.execute { releaseCapture(); done(Result.failure(error)) } }
        }) } catch (error: Exception) { releaseCapture(); done(Result.failure(error)) }
    }

    fun pause(reason: String = "BACKGROUND") {
        // Bumping both generations makes in-flight bind, relayout and zoom callbacks give up.
        generation++; zoomGeneration++; attached = false; zoomApplying = false; needsRebind = false; clearRetakes()
        viewRef?.get()?.let { view -> layoutListener?.let(view::removeOnLayoutChangeListener) }; layoutListener = null
        runCatching { cameraProvider?.unbindAll() }; capture = null; boundCamera = null
    }
    // Reattaches only when detached or not yet bound.
    fun resume() { if (!attached || capture == null) viewRef?.get()?.let(::attach) }
    // Clearing viewRef makes later resume calls do nothing.
    fun dispose(reason: String = "CAMERA_CLOSED") { pause(reason); viewRef = null }
}
