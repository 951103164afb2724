/*
 * Stand-in for CameraX's PreviewView: no camera hardware here. It shows the frame the bound
 * stand-in camera gives its surface provider, turned upright for the display, and gives the view
 * port of its laid-out size.
 */
package androidx.camera.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.util.Rational
import android.widget.FrameLayout
import androidx.camera.core.Camera
import androidx.camera.core.Preview
import androidx.camera.core.ViewPort

class PreviewView(context: Context) : FrameLayout(context) {
    enum class ImplementationMode { PERFORMANCE, COMPATIBLE }

    var implementationMode = ImplementationMode.PERFORMANCE

    val surfaceProvider = Preview.SurfaceProvider { frame ->
        background = frame?.let {
            val upright = Matrix().apply { postRotate(Camera.rotationDegrees(display?.rotation ?: 0).toFloat()) }
            BitmapDrawable(resources, Bitmap.createBitmap(it, 0, 0, it.width, it.height, upright, true))
        }
    }

    /** Null until the view is on a display and has a size. */
    val viewPort: ViewPort?
        get() = if (display == null || width == 0 || height == 0) null else ViewPort(Rational(width, height), display.rotation)
}
