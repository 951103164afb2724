/*
 * Stand-in for CameraX's ProcessCameraProvider: no camera hardware here. It binds use cases to the
 * one stand-in back camera; unbinding all closes that camera, and the next bind opens a new one.
 */
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.DoneFuture
import androidx.camera.core.UseCase
import androidx.camera.core.UseCaseGroup
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    private var camera: Camera? = null
    private val bound = mutableListOf<UseCase>()

    /** Only the back camera exists, so [cameraSelector] always finds it. */
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, useCaseGroup: UseCaseGroup): Camera {
        require(lifecycleOwner.lifecycle.currentState != Lifecycle.State.DESTROYED) { "Trying to bind to a destroyed lifecycle" }
        val camera = camera ?: Camera().also { camera = it }
        useCaseGroup.useCases.forEach { it.bindTo(camera, useCaseGroup.viewPort) }
        bound += useCaseGroup.useCases
        return camera
    }

    fun unbindAll() {
        bound.forEach { it.bindTo(null, null) }
        bound.clear()
        camera?.active = false
        camera = null
    }

    companion object {
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = DoneFuture(instance)
    }
}
