/*
 * Stand-in for CameraX's camera device (Camera, its info and control, zoom state, selector): no
 * camera hardware here. One back camera with a 1x-8x zoom and a flash unit, whose sensor sees a
 * plain scene of sky, ground and a house; frames are real bitmaps drawn at the current zoom.
 */
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit

class Camera internal constructor() {
    /** Cleared when the camera's use cases are unbound. */
    internal var active = true
    private val zoom = MutableLiveData(ZoomState(1f, 1f, 8f))
    val cameraInfo = CameraInfo(zoom)
    val cameraControl = CameraControl(this, zoom)

    /**
     * A landscape sensor frame, as the sensor turned by SENSOR_ORIENTATION sees the scene: the sky
     * at the frame's left, the ground at its right. The house grows with the zoom ratio.
     */
    internal fun frame(): Bitmap = Bitmap.createBitmap(SENSOR_WIDTH, SENSOR_HEIGHT, Bitmap.Config.ARGB_8888).apply {
        val z = zoom.value!!.zoomRatio
        val canvas = Canvas(this)
        val paint = Paint()
        canvas.drawColor(Color.rgb(135, 180, 230))
        paint.color = Color.rgb(90, 140, 70)
        canvas.drawRect(SENSOR_WIDTH / 2f, 0f, SENSOR_WIDTH.toFloat(), SENSOR_HEIGHT.toFloat(), paint)
        paint.color = Color.rgb(180, 150, 120)
        canvas.drawRect(SENSOR_WIDTH / 2f - 200 * z, SENSOR_HEIGHT / 2f - 150 * z, SENSOR_WIDTH / 2f + 100 * z, SENSOR_HEIGHT / 2f + 150 * z, paint)
    }

    internal companion object {
        const val SENSOR_WIDTH = 1600
        const val SENSOR_HEIGHT = 1200
        const val SENSOR_ORIENTATION = 90

        /** How far a sensor frame turns to stand upright on a display at [displayRotation] (Surface.ROTATION_*). */
        fun rotationDegrees(displayRotation: Int) = (SENSOR_ORIENTATION - 90 * displayRotation + 360) % 360
    }
}

class CameraInfo internal constructor(val zoomState: LiveData<ZoomState>) {
    fun hasFlashUnit() = true
}

class CameraControl internal constructor(private val camera: Camera, private val zoom: MutableLiveData<ZoomState>) {
    class OperationCanceledException(message: String) : Exception(message)

    /** Must be called on the main thread, as the zoom state is set there. */
    fun setZoomRatio(ratio: Float): ListenableFuture<Void> {
        val state = zoom.value!!
        val failure = when {
            !camera.active -> OperationCanceledException("Camera is not active.")
            ratio !in state.minZoomRatio..state.maxZoomRatio ->
                IllegalArgumentException("Requested zoomRatio $ratio is not within valid range [${state.minZoomRatio}, ${state.maxZoomRatio}]")
            else -> null.also { zoom.value = ZoomState(ratio, state.minZoomRatio, state.maxZoomRatio) }
        }
        return DoneFuture(null, failure)
    }
}

class ZoomState(val zoomRatio: Float, val minZoomRatio: Float, val maxZoomRatio: Float)

class CameraSelector private constructor() {
    companion object {
        @JvmField val DEFAULT_BACK_CAMERA = CameraSelector()
    }
}

/** A future that is already settled, with [value] or with [failure]. */
internal class DoneFuture<V>(private val value: V?, private val failure: Throwable? = null) : ListenableFuture<V> {
    override fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
    override fun get(): V? = if (failure == null) value else throw ExecutionException(failure)
    override fun get(timeout: Long, unit: TimeUnit) = get()
    override fun cancel(mayInterruptIfRunning: Boolean) = false
    override fun isCancelled() = false
    override fun isDone() = true
}
