/*
 * Wraps a CameraX PreviewView for Flutter; when Flutter disposes the view, the activity's camera
 * is disposed.
 */
package app.teldara.teldara

import android.view.View

import androidx.camera.view.PreviewView

import io.flutter.plugin.platform.PlatformView

class PreviewPlatformView(
    private val preview: PreviewView,
    private val activity: MainActivity,
) : PlatformView {
    override fun getView(): View = preview
    override fun dispose() = activity.camera.dispose()
}
