/*
 * Builds a new PreviewView for each Flutter platform-view request, attaches the activity's camera
 * to it and wraps both in PreviewPlatformView, whose dispose later releases that camera. The view
 * id and creation args are not used.
 */
package app.teldara.teldara

import android.content.Context

import androidx.camera.view.PreviewView

import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class PreviewViewFactory(
    private val activity: MainActivity,
    codec: StandardMessageCodec,
) : PlatformViewFactory(codec) {
    @Suppress("UNUSED_PARAMETER")
    override fun create(context: Context, id: Int, args: Any?): PlatformView {
        val view = PreviewView(context).apply {
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
        }
        activity.camera.attach(view)
        return PreviewPlatformView(view, activity)
    }
}
