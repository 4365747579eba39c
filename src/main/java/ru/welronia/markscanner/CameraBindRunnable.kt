/*
 * Binds the back camera's preview and analysis use cases to a lifecycle once the camera provider
 * future completes, then publishes the camera and its zoom, torch and state updates into shared
 * Compose state. The provider, camera and observers are also written into Ref holders, so the code
 * that shares those holders can later unbind the camera and remove the observers. The disposed
 * flag is checked once on entry, and a run after disposal does nothing. Any exception during
 * binding becomes a user-facing message in cameraError instead of propagating.
 */
package ru.welronia.markscanner

import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.TorchState
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.ZoomState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.camera.view.transform.OutputTransform
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import com.google.common.util.concurrent.ListenableFuture

import java.util.concurrent.Executor

import kotlin.jvm.internal.Ref

/**
 * Every Ref and MutableState parameter is written here rather than read, so the results reach the
 * caller through these shared holders.
 */
internal class CameraBindRunnable(
    private val disposed: Ref.BooleanRef,
    private val future: ListenableFuture<ProcessCameraProvider>,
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
    private val cameraHolder: MutableState<Camera?>,
    private val highlight: MutableState<List<DataMatrixHighlight>>,
    private val currentOnCheckFrame: State<((List<ZxingScan>, PreviewView, OutputTransform?, Long, Long) -> Unit)?>,
    private val cameraError: MutableState<String?>,
    private val torchOn: MutableState<Boolean>,
    private val zoomState: MutableState<ZoomState?>,
    private val mainExecutor: Executor,
    private val requestedZoom: MutableState<Float>,
    private val zoomRequestId: MutableState<Long>
) : Runnable {
    override fun run() {
        // Checked only at entry, so disposal that happens while future.get() blocks or during
        // binding is not detected by this runnable.
        if (disposed.element) return
        try {
            // get() blocks until the provider is ready, and a failed future throws here into the
            // catch below.
            val cameraProvider = future.get()
            provider.element = cameraProvider
            preview.setSurfaceProvider(previewView.surfaceProvider)
            // Sharing the PreviewView's viewport crops preview and analysis to the same visible
            // region, so analysis coordinates line up with what is on screen; requireNotNull
            // throws when the view has no viewport yet, which also ends in the catch.
            val useCaseGroup = UseCaseGroup.Builder()
                .setViewPort(requireNotNull(previewView.viewPort))
                .addUseCase(preview)
                .addUseCase(analysis)
                .build()
            // The camera opens and closes with lifecycleOwner, and any later unbind goes through
            // the provider stored above.
            val camera = cameraProvider.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, useCaseGroup)
            boundCamera.element = camera
            cameraHolder.value = camera

            // Any state other than OPEN clears highlights and the check selection so stale
            // overlays do not stay on a closed camera.
            val stateObserver = Observer<CameraState> { state ->
                if (state.type != CameraState.Type.OPEN) {
                    // Если камера не открыта, сбрасываем подсветку и выбор отметки
                    highlight.value = emptyList()
                    resetCheckSelection(previewView, currentOnCheckFrame)
                }
                val stateError = state.error
                // The error is reset to null whenever a state carries no error, so recovery clears
                // the message.
                cameraError.value = if (stateError != null) {
                    "Камера недоступна (код ${stateError.code}). Проверьте доступ к камере и закройте другие приложения, использующие её."
                } else {
                    null
                }
            }

            val torchObserver = Observer<Int> { value ->
                torchOn.value = value == TorchState.ON
            }

            val zoomObserver = Observer<ZoomState> { zoom ->
                zoomState.value = zoom
            }

            // Прикрепляем обсерверы
            this.zoomObserver.element = zoomObserver
            // Observing with lifecycleOwner ties removal to its destruction, and the Ref lets the
            // observer be removed explicitly earlier.
            camera.cameraInfo.zoomState.observe(lifecycleOwner, zoomObserver)

            this.stateObserver.element = stateObserver
            this.torchObserver.element = torchObserver
            // Регистрируемся на наблюдение за состоянием камеры и фонарика
            camera.cameraInfo.cameraState.observe(lifecycleOwner, stateObserver)
            camera.cameraInfo.torchState.observe(lifecycleOwner, torchObserver)
            // Стартовый зум
            changeZoom(mainExecutor, cameraHolder, zoomState, requestedZoom, zoomRequestId, initialZoom)
        } catch (e: Exception) {
            // Also reached when the viewport is missing or binding fails, not only when permission
            // is denied.
            cameraError.value =
                "Не удалось открыть заднюю камеру. Проверьте разрешение и доступность камеры, затем повторите попытку."
        }
    }
}
