/*
 * Stand-in for CameraX's ProcessCameraProvider (androidx.camera:camera-lifecycle). There is no
 * camera device here, so binding goes to one stand-in back camera (CameraStandIn) instead of
 * Camera2. It keeps the members the app calls; the use cases stay CameraX's own: Preview gets a
 * SurfaceRequest (so PreviewView lays out its transform) and ImageAnalysis gets the frames.
 */
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraStandIn
import androidx.camera.core.UseCase
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.impl.utils.futures.Futures
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase): Camera =
        CameraStandIn.camera.bind(lifecycleOwner, useCases.toList())

    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, useCaseGroup: UseCaseGroup): Camera =
        CameraStandIn.camera.bind(lifecycleOwner, useCaseGroup.useCases)

    fun unbind(vararg useCases: UseCase) = CameraStandIn.camera.unbind(useCases.toList())

    fun unbindAll() = CameraStandIn.camera.unbindAll()

    companion object {
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)
    }
}
