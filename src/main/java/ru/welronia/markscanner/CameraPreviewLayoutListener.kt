/*
 * Defers camera binding until the preview view reports a layout change. It then fetches the
 * process camera provider asynchronously and hands it, with all shared holders and Compose states,
 * to a CameraBindRunnable run on the main executor. The disposed flag links it to the teardown
 * path: a layout that arrives after disposal starts nothing.
 */
package ru.welronia.markscanner

import android.content.Context
import android.view.View
import androidx.camera.core.Camera
import androidx.camera.core.CameraState
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.ZoomState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.camera.view.transform.OutputTransform
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import java.util.concurrent.Executor
import kotlin.jvm.internal.Ref

// Binds the camera once, after the preview view has been laid out.
internal class CameraPreviewLayoutListener(
    private val disposed: Ref.BooleanRef,
    private val context: Context,
    private val mainExecutor: Executor,
    private val provider: Ref.ObjectRef<ProcessCameraProvider?>,
    private val preview: Preview,
    private val previewView: PreviewView,
    private val analysis: ImageAnalysis,
    private val lifecycleOwner: LifecycleOwner,
    private val boundCamera: Ref.ObjectRef<Camera?>,
    private val zoomObserver: Ref.ObjectRef<Observer<ZoomState>?>,
    private val stateObserver: Ref.ObjectRef<Observer<CameraState>?>,
    private val torchObserver: Ref.ObjectRef<Observer<Int>?>,
    private val initialZoom: Float,
    private val camera: MutableState<Camera?>,
    private val highlight: MutableState<List<DataMatrixHighlight>>,
    private val currentOnCheckFrame: State<((List<ZxingScan>, PreviewView, OutputTransform?, Long, Long) -> Unit)?>,
    private val cameraError: MutableState<String?>,
    private val torchOn: MutableState<Boolean>,
    private val zoomState: MutableState<ZoomState?>,
    private val requestedZoom: MutableState<Float>,
    private val zoomRequestId: MutableState<Long>,
) : View.OnLayoutChangeListener {
    /**
     * All layout coordinates are ignored; only the fact that a layout pass happened matters.
     */
    override fun onLayoutChange(
        view: View,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
        oldLeft: Int,
        oldTop: Int,
        oldRight: Int,
        oldBottom: Int,
    ) {
        // Unregistering before anything else makes this one-shot, so later layout passes on the
        // same view never start a second bind.
        view.removeOnLayoutChangeListener(this)
        // If the effect was disposed before the first layout, the provider is never requested and
        // nothing gets bound after teardown.
        if (!disposed.element) {
            // getInstance returns a future, because the provider may still be initialising when
            // the view is laid out.
            val providerFuture = ProcessCameraProvider.getInstance(context)
            // The listener runs on mainExecutor once the future completes, whether it succeeded or
            // failed. The runnable gets the future to read the result and the same disposed flag,
            // since disposal can happen while the provider is still loading.
            providerFuture.addListener(
                CameraBindRunnable(
                    disposed = disposed,
                    future = providerFuture,
                    provider = provider,
                    preview = preview,
                    previewView = previewView,
                    analysis = analysis,
                    lifecycleOwner = lifecycleOwner,
                    boundCamera = boundCamera,
                    zoomObserver = zoomObserver,
                    stateObserver = stateObserver,
                    torchObserver = torchObserver,
                    initialZoom = initialZoom,
                    cameraHolder = camera,
                    highlight = highlight,
                    currentOnCheckFrame = currentOnCheckFrame,
                    cameraError = cameraError,
                    torchOn = torchOn,
                    zoomState = zoomState,
                    mainExecutor = mainExecutor,
                    requestedZoom = requestedZoom,
                    zoomRequestId = zoomRequestId,
                ),
                mainExecutor,
            )
        }
    }
}
