package ru.welronia.markscanner

import android.os.SystemClock
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.camera.view.transform.CoordinateTransform
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.google.zxing.BinaryBitmap
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import kotlinx.coroutines.delay

/**
 * Shows the back camera with a scanning overlay. When onCheckFrame is non-null, the analyzer skips
 * ZXing decoding, and the torch button and bottom bar are hidden.
 */
@Composable
fun CameraPreview(
    lifecycleOwner: LifecycleOwner,
    modifier: Modifier,
    scanEnabled: Boolean,
    collectionName: String,
    codeCount: Long,
    scanFeedback: ScanFeedback?,
    statusMessage: String,
    initialZoom: Float,
    framesEnabled: Boolean,
    onBack: () -> Unit,
    onTogglePause: () -> Unit,
    onCheckFrame: ((List<ZxingScan>, PreviewView, CoordinateTransform, Long, Long) -> Unit)? = null,
    checkOverlay: (@Composable () -> Unit)? = null,
    onBarcode: (String, ByteArray?) -> Unit
) {
    val context = LocalContext.current
    val executor = remember(context) { ContextCompat.getMainExecutor(context) }
    val previewView = remember(context) {
        PreviewView(context).apply {
            // COMPATIBLE makes the preview use a TextureView instead of a SurfaceView.
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
    }
    // The analyzer lambda is created once per camera bind. These holders let it read the latest
    // callbacks and flags without rebinding the camera.
    val currentOnBarcode by rememberUpdatedState(onBarcode)
    val currentOnCheckFrame by rememberUpdatedState(onCheckFrame)
    val currentScanEnabled by rememberUpdatedState(scanEnabled)
    val currentFramesEnabled by rememberUpdatedState(framesEnabled)
    val highlight = remember { mutableStateOf<List<DataMatrixHighlight>>(emptyList()) }

    LaunchedEffect(scanEnabled, framesEnabled) {
        if (!scanEnabled || !framesEnabled) {
            highlight.value = emptyList()
        }
    }

    // Outlines that were not seen again within 450 ms are removed.
    LaunchedEffect(highlight.value) {
        // An empty list ends the effect, so no timer runs without outlines. Otherwise it sleeps
        // until the oldest outline reaches 450 ms. For example, with oldest observedAt 1000 and
        // now 1200, the delay is 250 ms.
        val oldest = highlight.value.minOfOrNull { it.observedAt } ?: return@LaunchedEffect
        // The floor of 1 ms covers an outline that has already expired, where the difference is
        // zero or negative.
        delay((oldest + 450L - SystemClock.elapsedRealtime()).coerceAtLeast(1L))
        val now = SystemClock.elapsedRealtime()
        // Replacing the list changes the effect key, so the effect restarts and waits for the next
        // oldest outline. A new list written during the delay cancels this run.
        highlight.value = highlight.value.filter { now - it.observedAt < 450L }
    }

    var cameraInfo by remember { mutableStateOf<CameraInfo?>(null) }
    var camera by remember { mutableStateOf<Camera?>(null) }
    var torchEnabled by remember { mutableStateOf(false) }
    var cameraError by remember { mutableStateOf<String?>(null) }
    var scanError by remember { mutableStateOf<String?>(null) }
    var cameraRestartKey by remember { mutableStateOf(0) }
    var zoom by remember { mutableStateOf(initialZoom) }
    var zoomMenuExpanded by remember { mutableStateOf(false) }
    var zoomChangedAt by remember { mutableStateOf(0L) }
    // This starts at the current count, so the first composition never flashes success.
    var previousCount by remember { mutableStateOf(codeCount) }
    var showSuccess by remember { mutableStateOf(false) }

    // Only an increase starts the 1 s highlight. An equal or lower count clears it at once.
    // Another increase within the second restarts the effect, which cancels the old delay.
    LaunchedEffect(codeCount) {
        val increased = codeCount > previousCount
        previousCount = codeCount
        showSuccess = increased
        if (increased) {
            delay(1000L)
            showSuccess = false
        }
    }

    // cameraRestartKey is bumped by "Повторить" to force a full rebind.
    DisposableEffect(previewView, lifecycleOwner, cameraRestartKey) {
        // The provider future can complete after disposal. The flag stops a late listener from
        // binding to a screen that is already gone.
        var disposed = false
        val cameraProviderFuture = ProcessCameraProvider.getInstance(context)
        cameraProviderFuture.addListener({
            if (disposed) return@addListener
            try {
                val cameraProvider = cameraProviderFuture.get()
                val preview = Preview.Builder().build().also {
                    it.surfaceProvider = previewView.surfaceProvider
                }
                // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy. Analysis
                // runs on the main executor, so decoding and state writes happen on the main
                // thread.
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                // One reader serves every frame. reset() in the finally block clears its state
                // after each decode attempt.
                val reader = MultiFormatReader()
                analysis.setAnalyzer(executor) { image ->
                    try {
                        if (currentScanEnabled && currentOnCheckFrame == null) {
                            // Only the Y plane is read. rowStride is passed as the data width and
                            // image.width as the crop width, so row padding is skipped. For
                            // example, rowStride 704 and width 640 leave 64 padding bytes per row
                            // outside the crop.
                            val plane = image.planes[0]
                            val buffer = plane.buffer
                            val data = ByteArray(buffer.remaining()).also { buffer.get(it) }
                            val source = PlanarYUVLuminanceSource(
                                data, plane.rowStride, image.height, 0, 0, image.width, image.height, false
                            )
                            val result = try {
                                reader.decodeWithState(BinaryBitmap(HybridBinarizer(source)))
                            } catch (notFound: NotFoundException) {
                                null
                            } finally {
                                reader.reset()
                            }
                            if (result != null) {
                                scanError = null
                                currentOnBarcode(result.text, result.rawBytes)
                            }
                        } else if (!currentFramesEnabled) {
                            highlight.value = emptyList()
                        }
                    } catch (error: Exception) {
                        // Any other failure is shown once in the message panel. The next
                        // successful decode clears it.
                        scanError = "Ошибка: не удалось распознать кадр"
                    } finally {
                        // The frame must be closed on every path, or ImageAnalysis stops
                        // delivering new frames.
                        image.close()
                    }
                }
                // Unbinding first drops use cases from a previous bind, such as the one before a
                // retry.
                cameraProvider.unbindAll()
                val boundCamera = cameraProvider.bindToLifecycle(
                    lifecycleOwner,
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    preview,
                    analysis
                )
                camera = boundCamera
                cameraInfo = boundCamera.cameraInfo
                // A fresh binding resets the torch and zoom state. The UI state is reset to match,
                // and zoom returns to initialZoom.
                torchEnabled = false
                cameraError = null
                zoom = initialZoom
                boundCamera.cameraControl.setZoomRatio(initialZoom)
            } catch (error: Exception) {
                // Errors that arrive after disposal are ignored, so they do not write state for a
                // screen that is gone.
                if (!disposed) {
                    cameraError = "Ошибка: не удалось запустить камеру"
                    camera = null
                    cameraInfo = null
                }
            }
        }, executor)
        onDispose {
            disposed = true
            // get() is called only on a completed future, so dispose never blocks. runCatching
            // absorbs a future that completed with failure.
            if (cameraProviderFuture.isDone) {
                runCatching { cameraProviderFuture.get().unbindAll() }
            }
            camera = null
            cameraInfo = null
        }
    }

    // Dark styling follows the theme's background luminance, not the system setting.
    val darkTheme = MaterialTheme.colorScheme.background.luminance() < 0.5f
    val panelColor = if (darkTheme) {
        Color(0xFF202630).copy(alpha = 0.8f)
    } else {
        Color(0xFFF4F6FA).copy(alpha = 0.88f)
    }
    val panelContentColor = Color(if (darkTheme) 0xFFF0F2F6 else 0xFF202630)
    val panelBorder = BorderStroke(
        1.dp,
        (if (darkTheme) Color.White else Color(0xFF343D4B)).copy(alpha = if (darkTheme) 0.2f else 0.18f)
    )
    val secondaryButtonColor = if (darkTheme) {
        Color.White.copy(alpha = 0.1f)
    } else {
        Color.White.copy(alpha = 0.55f)
    }
    val accentColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.9f)

    Box(modifier = modifier.background(Color.Black)) {
        AndroidView(
            factory = { previewView },
            modifier = Modifier.fillMaxSize()
        )
        // Transparent layer above the preview that takes pinch-to-zoom gestures.
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(camera) {
                    detectTransformGestures { _, _, zoomChange, _ ->
                        val activeCamera = camera ?: return@detectTransformGestures
                        val zoomState = cameraInfo?.zoomState?.value ?: return@detectTransformGestures
                        // The pinch factor multiplies the current zoom and is clamped to the
                        // camera range. For example, 2.0 × 1.25 = 2.5, capped at maxZoomRatio.
                        val newZoom = (zoom * zoomChange).coerceIn(zoomState.minZoomRatio, zoomState.maxZoomRatio)
                        zoom = newZoom
                        zoomChangedAt = SystemClock.elapsedRealtime()
                        val future = activeCamera.cameraControl.setZoomRatio(newZoom)
                        // The result is read only to consume a failed zoom request. The UI value
                        // stays as set.
                        future.addListener({ runCatching { future.get() } }, executor)
                    }
                }
        ) { }
        // A check overlay takes precedence over outlines, and outlines over the static guide.
        if (checkOverlay != null) {
            checkOverlay()
        } else if (framesEnabled) {
            for (outline in highlight.value) {
                // Keying by identityKey keeps each outline's composition state across list
                // updates. Feedback goes only to the outline with the same key.
                key(outline.identityKey) {
                    val outlineState = rememberUpdatedState(outline)
                    DataMatrixOutline(
                        outlineState,
                        scanFeedback?.takeIf { it.identityKey == outline.identityKey }
                    )
                }
            }
        } else {
            ScanAreaGuide()
        }
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.SpaceBetween
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = panelColor,
                    contentColor = panelContentColor,
                    border = panelBorder
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 8.dp, vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        TextButton(
                            onClick = onBack,
                            colors = ButtonDefaults.textButtonColors(contentColor = panelContentColor)
                        ) {
                            Text("Сборки")
                        }
                        Text(collectionName, modifier = Modifier.weight(1f), maxLines = 1)
                        // The torch button is not shown during a check.
                        if (onCheckFrame == null) {
                            val activeCamera = camera
                            TextButton(
                                onClick = {
                                    if (activeCamera != null) {
                                        // torchEnabled changes only after the torch request
                                        // succeeds. A failure leaves the label unchanged and shows
                                        // an error.
                                        val enable = !torchEnabled
                                        val future = activeCamera.cameraControl.enableTorch(enable)
                                        future.addListener({
                                            try {
                                                future.get()
                                                torchEnabled = enable
                                            } catch (error: Exception) {
                                                cameraError = "Ошибка: не удалось переключить фонарик"
                                            }
                                        }, executor)
                                    }
                                },
                                enabled = activeCamera?.cameraInfo?.hasFlashUnit() == true,
                                colors = ButtonDefaults.textButtonColors(contentColor = panelContentColor)
                            ) {
                                Text(if (torchEnabled) "Фонарик: вкл" else "Фонарик: выкл")
                            }
                        }
                    }
                }
                // Messages are shown in priority order: camera error, scan error, the 30 000 code
                // limit, then only status messages with the listed prefixes. Other status text is
                // not shown here.
                val message = cameraError
                    ?: scanError
                    ?: if (codeCount >= 30000L) {
                        "Достигнут лимит 30 000 уникальных кодов. Создайте новую сборку или удалите часть кодов."
                    } else {
                        statusMessage.takeIf {
                            it.startsWith("Ошибка:") || it.startsWith("Очередь") || it.startsWith("Достигнут лимит")
                        }
                    }
                if (message != null) {
                    Surface(
                        shape = RoundedCornerShape(16.dp),
                        color = MaterialTheme.colorScheme.surface,
                        contentColor = MaterialTheme.colorScheme.onSurface
                    ) {
                        Row(
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(
                                message,
                                modifier = Modifier.weight(1f),
                                style = MaterialTheme.typography.bodyMedium
                            )
                            // Retry appears only for local errors. It clears them and bumps the
                            // key, so the camera is rebound.
                            if (cameraError != null || scanError != null) {
                                TextButton(onClick = {
                                    cameraError = null
                                    scanError = null
                                    cameraRestartKey++
                                }) {
                                    Text("Повторить")
                                }
                            }
                        }
                    }
                }
            }
            // The count and pause controls are hidden during a check.
            if (onCheckFrame == null) {
                Surface(
                    shape = RoundedCornerShape(20.dp),
                    color = panelColor,
                    contentColor = panelContentColor,
                    border = panelBorder
                ) {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(12.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "Кодов: $codeCount",
                            modifier = Modifier.weight(1f),
                            color = if (showSuccess) accentColor else panelContentColor
                        )
                        Button(
                            onClick = onTogglePause,
                            colors = ButtonDefaults.buttonColors(
                                containerColor = if (scanEnabled) secondaryButtonColor else accentColor,
                                contentColor = panelContentColor
                            ),
                            border = panelBorder
                        ) {
                            Text(if (scanEnabled) "Пауза" else "Продолжить", maxLines = 1)
                        }
                        Button(
                            onClick = onBack,
                            colors = ButtonDefaults.buttonColors(containerColor = accentColor)
                        ) {
                            Text("Готово", maxLines = 1)
                        }
                    }
                }
            }
        }
        val activeCameraInfo = cameraInfo
        // The zoom control appears only after a camera has been bound.
        if (activeCameraInfo != null) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .statusBarsPadding()
                    .padding(16.dp),
                contentAlignment = Alignment.CenterEnd
            ) {
                Box {
                    Button(
                        onClick = { zoomMenuExpanded = true },
                        modifier = Modifier
                            .widthIn(min = 48.dp)
                            .semantics { contentDescription = "Масштаб %.1fx".format(zoom) },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = panelColor,
                            contentColor = panelContentColor
                        ),
                        border = panelBorder
                    ) {
                        Text("%.1fx".format(zoom))
                    }
                    DropdownMenu(
                        expanded = zoomMenuExpanded,
                        onDismissRequest = { zoomMenuExpanded = false },
                        containerColor = panelColor,
                        tonalElevation = 0.dp,
                        border = panelBorder
                    ) {
                        // zoomState can be null before the camera reports it. The fallback range
                        // is 1..1, and max is raised to min so the slider range is never inverted.
                        val zoomState = activeCameraInfo.zoomState.value
                        val minZoom = zoomState?.minZoomRatio ?: 1f
                        val maxZoom = (zoomState?.maxZoomRatio ?: 1f).coerceAtLeast(minZoom)
                        Slider(
                            value = zoom.coerceIn(minZoom, maxZoom),
                            onValueChange = { value ->
                                zoom = value
                                zoomChangedAt = SystemClock.elapsedRealtime()
                                val future = camera?.cameraControl?.setZoomRatio(value)
                                future?.addListener({ runCatching { future.get() } }, executor)
                            },
                            valueRange = minZoom..maxZoom,
                            modifier = Modifier
                                .width(240.dp)
                                .padding(horizontal = 12.dp)
                        )
                    }
                }
            }
        }
    }
}
