/*
 * Tears down a camera preview session when a Compose disposable effect ends. It sets the disposed
 * flag, clears overlay and selection state, and detaches the lifecycle and camera LiveData
 * observers. It also turns the torch off, stops frame analysis, unbinds the use cases and shuts
 * the analysis executor down. The Ref holders let observers and a camera recorded after
 * construction be read here; a null entry skips its step.
 */
package ru.welronia.markscanner

import androidx.camera.core.Camera
import androidx.camera.core.CameraState
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.ZoomState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.camera.view.transform.OutputTransform
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import java.util.concurrent.ExecutorService
import kotlin.jvm.internal.Ref

internal class CameraPreviewDisposable(
    private val disposed: Ref.BooleanRef,
    private val highlight: MutableState<List<DataMatrixHighlight>>,
    private val lifecycleOwner: LifecycleOwner,
    private val lifecycleObserver: LifecycleEventObserver,
    private val stateObserver: Ref.ObjectRef<Observer<CameraState>?>,
    private val torchObserver: Ref.ObjectRef<Observer<Int>?>,
    private val boundCamera: Ref.ObjectRef<Camera?>,
    private val zoomObserver: Ref.ObjectRef<Observer<ZoomState>?>,
    private val analysis: ImageAnalysis,
    private val provider: Ref.ObjectRef<ProcessCameraProvider?>,
    private val preview: Preview,
    private val analysisExecutor: ExecutorService,
    private val previewView: PreviewView,
    private val currentOnCheckFrame: State<((List<ZxingScan>, PreviewView, OutputTransform?, Long, Long) -> Unit)?>,
    private val zoomState: MutableState<ZoomState?>,
    private val camera: MutableState<Camera?>,
    private val torchOn: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        // Set first so a pending bind callback that checks this flag sees the session as ended.
        disposed.element = true
        highlight.value = emptyList()
        resetCheckSelection(previewView, currentOnCheckFrame)
        lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
        // If no camera was ever bound, the safe-call chain yields null and nothing is removed.
        stateObserver.element?.let { observer ->
            boundCamera.element?.cameraInfo?.cameraState?.removeObserver(observer)
        }
        torchObserver.element?.let { observer ->
            boundCamera.element?.cameraInfo?.torchState?.removeObserver(observer)
        }
        // Turns the torch off on the bound camera, if any, before its use cases are unbound.
        boundCamera.element?.cameraControl?.enableTorch(false)
        zoomObserver.element?.let { observer ->
            boundCamera.element?.cameraInfo?.zoomState?.removeObserver(observer)
        }
        zoomState.value = null
        // Stops new frames reaching the analyzer before the executor that runs it is shut down.
        analysis.clearAnalyzer()
        provider.element?.unbind(preview, analysis)
        // shutdown lets already submitted analysis tasks finish but accepts no new ones.
        analysisExecutor.shutdown()
        // Resetting these states leaves the UI showing no camera and the torch off.
        camera.value = null
        torchOn.value = false
    }
}
