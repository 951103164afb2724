/*
 * Stand-in for CameraX's use cases (Preview, ImageCapture with its callback, exception and image,
 * UseCaseGroup, ViewPort): no camera hardware here. A capture compresses the bound stand-in
 * camera's frame to a real JPEG, with the crop rect of the view port and the sensor's rotation.
 */
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Rect
import android.util.Rational
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import kotlin.math.roundToInt

abstract class UseCase {
    internal var camera: Camera? = null
    internal var viewPort: ViewPort? = null

    internal open fun bindTo(camera: Camera?, viewPort: ViewPort?) {
        this.camera = camera
        this.viewPort = viewPort
    }
}

class Preview private constructor() : UseCase() {
    /** Stands in for the surface the camera streams to: it is shown the camera's frame, or null. */
    fun interface SurfaceProvider {
        fun show(frame: Bitmap?)
    }

    private var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(surfaceProvider: SurfaceProvider?) {
        this.surfaceProvider = surfaceProvider
        surfaceProvider?.show(camera?.frame())
    }

    override fun bindTo(camera: Camera?, viewPort: ViewPort?) {
        super.bindTo(camera, viewPort)
        surfaceProvider?.show(camera?.frame())
    }

    class Builder {
        fun build() = Preview()
    }
}

class ImageCapture private constructor(var flashMode: Int, private val jpegQuality: Int) : UseCase() {
    abstract class OnImageCapturedCallback {
        open fun onCaptureSuccess(image: ImageProxy) {}
        open fun onError(exception: ImageCaptureException) {}
    }

    fun takePicture(executor: Executor, callback: OnImageCapturedCallback) {
        val camera = camera
        val viewPort = viewPort
        executor.execute {
            if (camera == null) return@execute callback.onError(ImageCaptureException(ERROR_INVALID_CAMERA, "Not bound to a valid Camera [$this]", null))
            val jpeg = ByteArrayOutputStream().also { camera.frame().compress(Bitmap.CompressFormat.JPEG, jpegQuality, it) }.toByteArray()
            val rotation = Camera.rotationDegrees(viewPort?.rotation ?: 0)
            callback.onCaptureSuccess(ImageProxy(ByteBuffer.wrap(jpeg), cropRect(viewPort, rotation), ImageInfo(rotation)))
        }
    }

    /** The largest centred sensor area with the view port's shape, turned to the sensor (fill centre). */
    private fun cropRect(viewPort: ViewPort?, rotation: Int): Rect {
        val w = Camera.SENSOR_WIDTH
        val h = Camera.SENSOR_HEIGHT
        val ratio = viewPort?.aspectRatio?.toDouble() ?: return Rect(0, 0, w, h)
        val aspect = if (rotation % 180 != 0) 1 / ratio else ratio
        val cw = if (w.toDouble() / h > aspect) (h * aspect).roundToInt() else w
        val ch = if (w.toDouble() / h > aspect) h else (w / aspect).roundToInt()
        return Rect((w - cw) / 2, (h - ch) / 2, (w + cw) / 2, (h + ch) / 2)
    }

    class Builder {
        private var flashMode = FLASH_MODE_OFF
        private var jpegQuality = 95

        /** Latency against quality: one speed here. */
        fun setCaptureMode(captureMode: Int) = this
        fun setJpegQuality(jpegQuality: Int) = apply { this.jpegQuality = jpegQuality }
        fun setFlashMode(flashMode: Int) = apply { this.flashMode = flashMode }
        fun build() = ImageCapture(flashMode, jpegQuality)
    }

    companion object {
        const val FLASH_MODE_AUTO = 0
        const val FLASH_MODE_ON = 1
        const val FLASH_MODE_OFF = 2
        const val CAPTURE_MODE_MINIMIZE_LATENCY = 1
        const val ERROR_INVALID_CAMERA = 4
    }
}

class ImageCaptureException(val imageCaptureError: Int, message: String, cause: Throwable?) : Exception(message, cause)

class ImageInfo(val rotationDegrees: Int)

/** A captured JPEG image; its planes can't be read once it is closed. */
class ImageProxy internal constructor(buffer: ByteBuffer, val cropRect: Rect, val imageInfo: ImageInfo) : AutoCloseable {
    class PlaneProxy(val buffer: ByteBuffer)

    private var closed = false
    private val jpegPlanes = arrayOf(PlaneProxy(buffer))
    val planes: Array<PlaneProxy>
        get() = jpegPlanes.also { check(!closed) { "Image is already closed" } }

    override fun close() {
        closed = true
    }
}

class UseCaseGroup private constructor(internal val viewPort: ViewPort?, internal val useCases: List<UseCase>) {
    class Builder {
        private var viewPort: ViewPort? = null
        private val useCases = mutableListOf<UseCase>()

        fun setViewPort(viewPort: ViewPort) = apply { this.viewPort = viewPort }
        fun addUseCase(useCase: UseCase) = apply { useCases += useCase }
        fun build() = UseCaseGroup(viewPort, useCases.toList())
    }
}

/** The visible area of a view: its shape and the display rotation (Surface.ROTATION_*). */
class ViewPort internal constructor(val aspectRatio: Rational, val rotation: Int)
