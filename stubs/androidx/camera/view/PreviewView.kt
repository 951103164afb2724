/*
 * Stand-in for CameraX's PreviewView: no camera hardware here. It shows the frame the bound
 * stand-in camera gives its surface provider, and gives the view port of its laid-out size.
 */
package androidx.camera.view

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.util.Rational
import android.widget.FrameLayout
import androidx.camera.core.Preview
import androidx.camera.core.ViewPort

class PreviewView(context: Context) : FrameLayout(context) {
    enum class ImplementationMode { PERFORMANCE, COMPATIBLE }

    var implementationMode = ImplementationMode.PERFORMANCE

    val surfaceProvider = Preview.SurfaceProvider { frame -> background = frame?.let { BitmapDrawable(resources, it) } }

    /** Null until the view is on a display and has a size. */
    val viewPort: ViewPort?
        get() = if (display == null || width == 0 || height == 0) null else ViewPort(Rational(width, height), display.rotation)
}
