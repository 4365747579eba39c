package ru.welronia.markscanner

import androidx.camera.core.b0
import androidx.camera.core.e
import androidx.camera.core.h
import androidx.camera.core.i
import androidx.camera.core.m
import androidx.camera.core.w
import androidx.camera.core.y
import androidx.camera.core.z
import androidx.camera.lifecycle.a
import androidx.camera.view.d
import androidx.camera.view.transform.c
import androidx.compose.runtime.c0
import androidx.lifecycle.r

import com.google.common.util.concurrent.ListenableFuture

import java.util.concurrent.Executor

import kotlin.jvm.functions.Function5
import kotlin.jvm.internal.Ref

/**
 * Runs once after the provider future completes. The camera and observers go into shared Ref
 * holders so the owner can unbind and remove the same instances later.
 */
internal class CameraBindRunnable(
    private val disposed: Ref.BooleanRef,
    private val future: ListenableFuture<a>,
    private val provider: Ref.ObjectRef<a?>,
    private val preview: w,
    private val previewView: d,
    private val analysis: m,
    private val lifecycleOwner: r,
    private val boundCamera: Ref.ObjectRef<e?>,
    private val zoomObserver: Ref.ObjectRef<androidx.lifecycle.w<b0>?>,
    private val stateObserver: Ref.ObjectRef<androidx.lifecycle.w<i>?>,
    private val torchObserver: Ref.ObjectRef<androidx.lifecycle.w<Int>?>,
    private val initialZoom: Float,
    private val cameraState: androidx.compose.runtime.r<e?>,
    private val highlight: androidx.compose.runtime.r<List<DataMatrixHighlight>>,
    private val currentOnCheckFrame: c0<Function5<List<ZxingScan>, d, c, Long, Long, Unit>?>,
    private val cameraError: androidx.compose.runtime.r<String?>,
    private val torchOn: androidx.compose.runtime.r<Boolean>,
    private val zoomState: androidx.compose.runtime.r<b0?>,
    private val mainExecutor: Executor,
    private val requestedZoom: androidx.compose.runtime.r<Float>,
    private val zoomRequestId: androidx.compose.runtime.r<Long>
) : Runnable {
    override fun run() {
        // Disposal can happen before the future completes. Returning here keeps a torn-down screen
        // from binding the camera.
        if (disposed.element) return
        try {
            // Throws if the provider future failed, and the catch below turns that into the
            // generic error message.
            val cameraProvider = future.get()
            provider.element = cameraProvider
            preview.G(previewView.surfaceProvider)
            // requireNotNull throws while previewView has no viewport yet, which also ends in the
            // generic error.
            val useCaseGroup = z.a()
                .c(requireNotNull(previewView.viewPort))
                .a(preview as y)
                .a(analysis as y)
                .b()
            val camera = cameraProvider.a(lifecycleOwner, h.c, useCaseGroup)
            // Stored before any observer is attached, so cleanup can reach the camera even if
            // attaching fails.
            boundCamera.element = camera
            cameraState.value = camera

            val stateObserver = androidx.lifecycle.w<i> { state ->
                if (state.b() != i.b.OPEN) {
                    // Если камера не открыта, сбрасываем подсветку и выбор отметки
                    highlight.value = emptyList()
                    resetCheckSelection(previewView, currentOnCheckFrame)
                }
                val stateError = state.a()
                // A state without an error resets the message to null, so the message clears once
                // the camera recovers.
                cameraError.value = if (stateError != null) {
                    "Камера недоступна (код ${stateError.b()}). Проверьте доступ к камере и закройте другие приложения, использующие её."
                } else {
                    null
                }
            }

            val torchObserver = androidx.lifecycle.w<Int> { value ->
                torchOn.value = value == 1
            }

            val zoomObserver = androidx.lifecycle.w<b0> { zoom ->
                zoomState.value = zoom
            }

            // Прикрепляем обсерверы
            this.zoomObserver.element = zoomObserver
            camera.c().C().e(lifecycleOwner, zoomObserver)

            // Kept in the Refs so the very same instances can be removed later.
            this.stateObserver.element = stateObserver
            this.torchObserver.element = torchObserver
            // Регистрируемся на наблюдение за состоянием камеры и фонарика
            val cameraLiveState = camera.c().b()
            cameraLiveState.e(lifecycleOwner, stateObserver)
            val torchState = camera.c().i()
            torchState.e(lifecycleOwner, torchObserver)
            // Стартовый зум
            changeZoom(mainExecutor, cameraState, zoomState, requestedZoom, zoomRequestId, initialZoom)
        } catch (e: Exception) {
            // Any failure during binding ends here with one fixed message. Per-code errors come
            // only from the state observer.
            cameraError.value =
                "Не удалось открыть заднюю камеру. Проверьте разрешение и доступность камеры, затем повторите попытку."
        }
    }
}
