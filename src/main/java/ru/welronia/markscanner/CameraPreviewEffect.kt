/*
 * Runs a Compose camera screen on CameraX: a preview plus a ZXing DataMatrix analyzer, with zoom
 * kept in Compose state. cameraPreviewEffect builds the use cases and installs an analyzer whose
 * callbacks update highlight boxes, the error text and the scan and batch callbacks. It hands
 * binding to a layout listener and cleanup to a disposable, and both share its Ref boxes and
 * disposed flag. changeZoom clamps and applies a ratio, and restoreZoomOnFailure rolls the shown
 * ratio back only for the latest request on the same camera. The small read and write helpers only
 * get or set a MutableState value.
 */
package ru.welronia.markscanner

import android.content.Context
import android.os.SystemClock
import androidx.camera.core.Camera
import androidx.camera.core.CameraState
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.ZoomState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.camera.view.transform.OutputTransform
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref
import kotlin.math.min

/** Передаёт внешнему обработчику пустой набор, сбрасывая выбор. */
internal fun resetCheckSelection(
    previewView: PreviewView,
    onBatchState: State<((List<ZxingScan>, PreviewView, OutputTransform?, Long, Long) -> Unit)?>
) {
    // The empty set goes with no transform, the current elapsed time and Long.MIN_VALUE as the
    // frame id, not a real frame's id. If the current batch callback is null, nothing is called.
    readOnBatchCallback(onBatchState)?.invoke(emptyList(), previewView, null, SystemClock.elapsedRealtime(), Long.MIN_VALUE)
}

/** Верхняя граница zoom ratio при сканировании. */
internal const val MAX_SCAN_DISPLAY_ZOOM_FOR_FOV = 10f

/** Читает сохранённый ZoomState. */
private fun readZoomState(holder: MutableState<ZoomState?>): ZoomState? = holder.value

/** Возвращает текущий Camera для операций preview. */
internal fun readCamera(holder: MutableState<Camera?>): Camera? = holder.value

/** Читает, включена ли проверка. */
private fun readCheckEnabled(holder: MutableState<Boolean>): Boolean = holder.value

/** Обновляет состояние проверки. */
internal fun writeCheckEnabled(holder: MutableState<Boolean>, value: Boolean) {
    holder.value = value
}

/** Возвращает статус анализа для overlay. */
private fun readStatusText(holder: MutableState<String?>): String? = holder.value

/** Возвращает последнюю ошибку анализа для overlay. */
private fun readErrorText(holder: MutableState<String?>): String? = holder.value

/** Возвращает текущий selectedImageIndex из Compose state. */
private fun readSelectedIndex(holder: MutableState<Int>): Int = holder.value

/** Обновляет selectedImageIndex в Compose state. */
private fun writeSelectedIndex(holder: MutableState<Int>, value: Int) {
    holder.value = value
}

/** Возвращает текущий zoom ratio. */
internal fun readZoomRatio(holder: MutableState<Float>): Float = holder.value

/** Обновляет отображаемый zoom ratio. */
private fun writeZoomRatio(holder: MutableState<Float>, value: Float) {
    holder.value = value
}

/** Возвращает состояние запуска камеры. */
private fun readIsLoading(holder: MutableState<Boolean>): Boolean = holder.value

/** Обновляет состояние запуска камеры. */
private fun writeIsLoading(holder: MutableState<Boolean>, value: Boolean) {
    holder.value = value
}

/** Возвращает id последнего zoom-запроса. */
private fun readZoomRequestId(holder: MutableState<Long>): Long = holder.value

/** Обновляет id последнего zoom-запроса. */
private fun writeZoomRequestId(holder: MutableState<Long>, value: Long) {
    // changeZoom bumps this counter once per applied request, and restoreZoomOnFailure compares
    // against it to ignore failures of older requests.
    holder.value = value
}

/** Возвращает сохранённый id zoom-запроса. */
private fun readLastZoomRequest(holder: MutableState<Long>): Long = holder.value

/** Обновляет сохранённый id zoom-запроса. */
private fun writeLastZoomRequest(holder: MutableState<Long>, value: Long) {
    holder.value = value
}

/** Возвращает флаг активного анализа. */
private fun readIsAnalyzing(holder: MutableState<Boolean>): Boolean = holder.value

/** Обновляет флаг активного анализа. */
private fun writeIsAnalyzing(holder: MutableState<Boolean>, value: Boolean) {
    holder.value = value
}

/** Ограничивает и применяет zoom ratio через CameraX. */
internal fun changeZoom(
    executor: Executor,
    cameraHolder: MutableState<Camera?>,
    zoomStateHolder: MutableState<ZoomState?>,
    zoomRatioHolder: MutableState<Float>,
    zoomRequestIdHolder: MutableState<Long>,
    ratio: Float
) {
    // A NaN ratio would pass through coerceIn unchanged, because every comparison with NaN is
    // false, and would reach the camera control. Such ratios and infinite ones are dropped before
    // any state changes.
    if (!ratio.isFinite()) return
    // With no bound camera the request is dropped and the shown ratio stays as it was.
    val cameraForZoom = readCamera(cameraHolder) ?: return
    // The camera's live ZoomState is preferred, and the saved copy is used when the LiveData has
    // no value yet. With neither, the request is dropped because there are no bounds to clamp to.
    val zoomStateForRatio = cameraForZoom.cameraInfo.zoomState.value
        ?: readZoomState(zoomStateHolder)
        ?: return
    // Максимум не выше MAX_SCAN_DISPLAY_ZOOM_FOR_FOV, но и не ниже минимума камеры.
    val digitalZoomLimitedMaxRatio = min(MAX_SCAN_DISPLAY_ZOOM_FOR_FOV, zoomStateForRatio.maxZoomRatio)
    // Example: a camera range of 1..30 gives a max of 10, and 1..8 gives 8. If the camera minimum
    // were 12, the max is raised to 12, so coerceIn below never gets min greater than max, which
    // would throw.
    val clampedMaxRatio = digitalZoomLimitedMaxRatio.coerceAtLeast(zoomStateForRatio.minZoomRatio)
    // Example: with bounds 1..10, a request of 15 becomes 10 and 0.5 becomes 1.
    val clampedRatio = ratio.coerceIn(zoomStateForRatio.minZoomRatio, clampedMaxRatio)
    // The clamped value is shown at once, before the camera confirms it; only the failure path
    // below may overwrite it.
    writeZoomRatio(zoomRatioHolder, clampedRatio)
    val requestId = readZoomRequestId(zoomRequestIdHolder) + 1
    writeZoomRequestId(zoomRequestIdHolder, requestId)
    val future = cameraForZoom.cameraControl.setZoomRatio(clampedRatio)
    // The listener runs on the given executor once the future completes, whether it succeeded,
    // failed or was cancelled.
    future.addListener(
        {
            restoreZoomOnFailure(
                future = future,
                camera = cameraForZoom,
                requestId = requestId,
                clampedRatio = clampedRatio,
                cameraHolder = cameraHolder,
                zoomRequestIdHolder = zoomRequestIdHolder,
                zoomRatioHolder = zoomRatioHolder
            )
        },
        executor
    )
}

/** Восстанавливает фактическое значение зума, если асинхронный setZoomRatio не удался. */
internal fun restoreZoomOnFailure(
    future: ListenableFuture<Void>,
    camera: Camera,
    requestId: Long,
    clampedRatio: Float,
    cameraHolder: MutableState<Camera?>,
    zoomRequestIdHolder: MutableState<Long>,
    zoomRatioHolder: MutableState<Float>
) {
    // The future is already complete when this runs, so get() does not block. A failure or
    // cancellation throws and is caught, and success leaves the function through the non-local
    // return.
    runCatching { future.get() }
        .onSuccess { return }

    // The failure is stale if the camera was rebound or a newer zoom request was issued. The newer
    // request already wrote its own ratio, which must not be overwritten.
    if (
        readCamera(cameraHolder) !== camera ||
        requestId != readZoomRequestId(zoomRequestIdHolder)
    ) {
        return
    }

    // The ratio the camera actually reports is shown; if it has none, the clamped request stays.
    val actualZoom = camera.cameraInfo.zoomState.value?.zoomRatio ?: clampedRatio
    writeZoomRatio(zoomRatioHolder, actualZoom)
}

/**
 * Тело DisposableEffect превью: подключает анализатор, запускает CameraX после раскладки
 * PreviewView и возвращает очистку.
 */
internal fun cameraPreviewEffect(
    executor: Executor,
    onBatch: ((List<ZxingScan>, PreviewView, OutputTransform?, Long, Long) -> Unit)?,
    lifecycleOwner: LifecycleOwner,
    previewView: PreviewView,
    statusTextHolder: MutableState<String?>,
    errorTextHolder: MutableState<String?>,
    onBatchHolder: State<((List<ZxingScan>, PreviewView, OutputTransform?, Long, Long) -> Unit)?>,
    isScanningHolder: State<Boolean>,
    isHighlightingHolder: State<Boolean>,
    highlightsHolder: MutableState<List<DataMatrixHighlight>>,
    onScanHolder: State<(String?, ByteArray) -> Unit>,
    cameraHolder: MutableState<Camera?>,
    context: Context,
    initialZoom: Float,
    zoomRatioHolder: MutableState<Float>,
    zoomRequestIdHolder: MutableState<Long>,
    zoomStateHolder: MutableState<ZoomState?>,
    lastZoomRequestIdHolder: MutableState<Long>,
    cameraErrorHolder: MutableState<String?>,
    torchOnHolder: MutableState<Boolean>,
    disposableEffectScope: DisposableEffectScope
): DisposableEffectResult {
    // Frames are analyzed one at a time on this executor, which is owned by this effect and handed
    // to the disposable below.
    val analysisExecutor = Executors.newSingleThreadExecutor()
    val preview = Preview.Builder()
        .build()
    // These boxes are empty at first. The layout listener fills them when it binds, and the
    // disposable reads them on cleanup, so all three see the same provider, camera and observers.
    val cameraProvider = Ref.ObjectRef<ProcessCameraProvider?>()
    val boundCamera = Ref.ObjectRef<Camera?>()
    val zoomObserver = Ref.ObjectRef<Observer<ZoomState>?>()
    val stateObserver = Ref.ObjectRef<Observer<CameraState>?>()
    val torchObserver = Ref.ObjectRef<Observer<Int>?>()
    // While the analyzer is busy, only the newest waiting frame is kept and older ones are
    // dropped.
    val liveImageAnalysis = ImageAnalysis.Builder()
        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
        .build()
    // Every analyzer callback checks this flag first, so results that arrive after cleanup change
    // no state.
    val disposed = Ref.BooleanRef()

    // Сбрасывает статус, ошибку и выбор при старте эффекта.
    setStatusText(statusTextHolder, null)
    setErrorText(errorTextHolder, null)
    resetCheckSelection(previewView, onBatchHolder)

    // These lambdas read the Compose state on each call, so the analyzer sees the current flags
    // without the effect being recreated.
    val isScanning = { readIsScanning(isScanningHolder) }
    val isHighlighting = { readIsHighlighting(isHighlightingHolder) }

    // A result is ignored after disposal, while scanning is off, or while the lifecycle is below
    // STARTED.
    val onScanCallback: (List<ZxingScan>, OutputTransform?) -> Unit = onScanCallback@{ results, source ->
        if (disposed.element || !isScanning() || !lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            return@onScanCallback
        }

        setErrorText(errorTextHolder, null)

        // Рамки подсветки обновляются только при включённой подсветке.
        if (isHighlighting()) {
            val now = SystemClock.elapsedRealtime()
            val previousHighlights = highlightsHolder.value
            // Highlights older than 450 ms are dropped. A box for the same code is replaced only
            // after 150 ms or once a corner moves by at least 1 px, and at most 10 boxes are kept.
            val freshnessMs = 450L
            val sameTargetStabilityMs = 150L
            val highlightListSize = 10
            // After expired boxes are filtered out, the rest are keyed by identityKey; for
            // duplicate keys, associateBy keeps the last one.
            val highlights = previousHighlights
                .filter { now - it.observedAt < freshnessMs }
                .associateBy { it.identityKey }
                .toMutableMap()

            results.forEach { parsedScan ->
                val nextHighlight = parsedScan.toHighlight(previewView, source)
                if (nextHighlight != null) {
                    val prevHighlight = highlights[nextHighlight.identityKey]
                    // Свежая рамка того же кода, углы которой почти не сдвинулись, не заменяет прежнюю.
                    val sameTarget = prevHighlight != null &&
                        nextHighlight.observedAt - prevHighlight.observedAt < sameTargetStabilityMs &&
                        nextHighlight.corners.indices.none { index ->
                            val currentCorner = nextHighlight.corners[index]
                            val prevCorner = prevHighlight.corners[index]
                            (currentCorner - prevCorner).getDistance() >= 1f
                        }

                    // Example: a box seen at 1000 ms and a new one at 1100 ms with corners 0.4 px
                    // away count as the same target, so the old box stays. A new one at 1200 ms,
                    // 200 ms later, replaces it.
                    if (!sameTarget) {
                        highlights[nextHighlight.identityKey] = nextHighlight
                    }
                }
            }

            // The newest 10 boxes by observedAt are kept, in ascending time order.
            highlightsHolder.value = highlights.values
                .sortedBy { it.observedAt }
                .takeLast(highlightListSize)
        }

        // Every result goes to the current scan callback, read fresh from state, whether or not
        // highlighting is on.
        results.forEach { parsedScan ->
            readOnScanCallback(onScanHolder)(parsedScan.rawValue, parsedScan.rawBytes)
        }
    }

    // It uses the same guards as the result path. On an analyzer error it clears the boxes, shows
    // a restart hint and sends an empty selection.
    val onScanErrorCallback: () -> Unit = scan@{
        if (disposed.element || !isScanning() || !lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
            return@scan
        }

        highlightsHolder.value = emptyList()
        setErrorText(errorTextHolder, "Ошибка распознавания ZXing. Попробуйте перезапустить камеру.")
        resetCheckSelection(previewView, onBatchHolder)
    }

    // The batch wrapper exists only if onBatch was non-null when the effect started. It then calls
    // whatever callback onBatchHolder holds at that moment, which may be null.
    val onScanBatch: ((List<ZxingScan>, OutputTransform?, Long, Long) -> Unit)? = if (onBatch != null) {
        { results: List<ZxingScan>, source: OutputTransform?, frameTimeMs: Long, frameId: Long ->
            if (!disposed.element && isScanning() && lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                // An empty batch leaves an existing error text in place.
                if (results.isNotEmpty()) {
                    setErrorText(errorTextHolder, null)
                }
                readOnBatchCallback(onBatchHolder)?.invoke(results, previewView, source, frameTimeMs, frameId)
            }
        }
    } else {
        null
    }

    // The analyzer gets the flag lambdas above and delivers its callbacks on the given executor.
    val analyzer = ZxingDataMatrixAnalyzer(
        isEnabled = isScanning,
        needsGeometry = isHighlighting,
        callbackExecutor = executor,
        onResult = onScanCallback,
        onError = onScanErrorCallback,
        onFrame = onScanBatch
    )
    liveImageAnalysis.setAnalyzer(analysisExecutor, analyzer)

    // ON_STOP clears the boxes and the selection but keeps the camera references. ON_DESTROY also
    // drops them, and every other event is ignored.
    val lifecycleObserver = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_STOP) {
            highlightsHolder.value = emptyList()
            resetCheckSelection(previewView, onBatchHolder)
            return@LifecycleEventObserver
        }
        if (event != Lifecycle.Event.ON_DESTROY) {
            return@LifecycleEventObserver
        }

        highlightsHolder.value = emptyList()
        resetCheckSelection(previewView, onBatchHolder)
        boundCamera.element = null
        // With the holder null, readCamera returns null and changeZoom returns early.
        cameraHolder.value = null
    }
    lifecycleOwner.lifecycle.addObserver(lifecycleObserver)

    // CameraX starts only after PreviewView has a size: the listener binds on its next layout,
    // and requestLayout brings one even when the view is already laid out (a retry). The bind and
    // the cleanup share the refs above, and check disposed because the provider future completes
    // later.
    previewView.addOnLayoutChangeListener(
        CameraPreviewLayoutListener(
            disposed = disposed,
            context = context,
            mainExecutor = executor,
            provider = cameraProvider,
            preview = preview,
            previewView = previewView,
            analysis = liveImageAnalysis,
            lifecycleOwner = lifecycleOwner,
            boundCamera = boundCamera,
            zoomObserver = zoomObserver,
            stateObserver = stateObserver,
            torchObserver = torchObserver,
            initialZoom = initialZoom,
            camera = cameraHolder,
            highlight = highlightsHolder,
            currentOnCheckFrame = onBatchHolder,
            cameraError = cameraErrorHolder,
            torchOn = torchOnHolder,
            zoomState = zoomStateHolder,
            requestedZoom = zoomRatioHolder,
            zoomRequestId = zoomRequestIdHolder,
        )
    )
    previewView.requestLayout()

    // The cleanup gets the same refs, observers, use cases and executor created here, so it can
    // reach whatever the layout listener bound.
    return CameraPreviewDisposable(
        disposed = disposed,
        highlight = highlightsHolder,
        lifecycleOwner = lifecycleOwner,
        lifecycleObserver = lifecycleObserver,
        stateObserver = stateObserver,
        torchObserver = torchObserver,
        boundCamera = boundCamera,
        zoomObserver = zoomObserver,
        analysis = liveImageAnalysis,
        provider = cameraProvider,
        preview = preview,
        analysisExecutor = analysisExecutor,
        previewView = previewView,
        currentOnCheckFrame = onBatchHolder,
        zoomState = zoomStateHolder,
        camera = cameraHolder,
        torchOn = torchOnHolder,
    )
}
