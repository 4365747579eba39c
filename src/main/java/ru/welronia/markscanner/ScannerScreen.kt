/*
 * Shows the back-camera preview for a scanning collection, with a gesture layer, barcode outlines
 * or a static guide, a top bar with Back and torch, an error/status banner, a bottom counter bar
 * and a zoom button with a slider. Camera binding happens inside one DisposableEffect that hands
 * cameraPreviewEffect a set of mutable state holders; the screen then reads the camera, zoom,
 * error and highlight values that land in those holders. Callbacks and flags go through
 * rememberUpdatedState, so long-lived camera work sees their latest values without rebinding.
 * ScannerCamera collects the view model's flows and feeds them into CameraPreview in normal
 * (non-check) mode.
 */
package ru.welronia.markscanner

import android.os.SystemClock
import androidx.camera.core.Camera
import androidx.camera.core.ZoomState
import androidx.camera.view.PreviewView
import androidx.camera.view.transform.OutputTransform
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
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
import kotlinx.coroutines.delay

/**
 * Shows the back camera with a scanning overlay. When onCheckFrame is non-null, decoded frames go
 * to it instead of onBarcode, and the torch button and bottom bar are hidden.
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
    onCheckFrame: ((List<ZxingScan>, PreviewView, OutputTransform?, Long, Long) -> Unit)? = null,
    checkOverlay: (@Composable () -> Unit)? = null,
    onBarcode: (String?, ByteArray?) -> Unit
) {
    val context = LocalContext.current
    // Main-thread executor, remembered per context. It is shared by the camera effect, the zoom
    // gesture handler, changeZoom and the torch future listener, so their callbacks run where
    // Compose state may be written.
    val executor = remember(context) { ContextCompat.getMainExecutor(context) }
    // One PreviewView per context survives recomposition, and the AndroidView factory returns this
    // same instance. COMPATIBLE mode renders through a TextureView. FILL_CENTER crops the feed to
    // fill the view.
    val previewView = remember(context) {
        PreviewView(context).apply {
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
    }
    // These holders let the camera effect read the current lambdas and flags through .value at
    // call time. Without them, a new lambda or flag would need the effect keyed on it, and each
    // change would rebind the camera.
    val currentOnBarcode = rememberUpdatedState(onBarcode)
    val currentOnCheckFrame = rememberUpdatedState(onCheckFrame)
    val currentScanEnabled = rememberUpdatedState(scanEnabled)
    val currentFramesEnabled = rememberUpdatedState(framesEnabled)
    // Current list of detected-code outlines. The camera effect writes it as highlightsHolder, and
    // the overlay below reads it.
    val highlight = remember { mutableStateOf<List<DataMatrixHighlight>>(emptyList()) }

    // Drops all outlines as soon as scanning is paused or frames are turned off. The effect reruns
    // only when one of these two keys changes.
    LaunchedEffect(scanEnabled, framesEnabled) {
        if (!scanEnabled || !framesEnabled) {
            highlight.value = emptyList()
        }
    }

    // Outlines that were not seen again within 450 ms are removed.
    LaunchedEffect(highlight.value) {
        // Keyed on the list itself, so each new list restarts the timer, and an empty list stops
        // it. Example: oldest seen at 10 000 ms, now 10 200 ms, so it waits 250 ms and then keeps
        // only outlines younger than 450 ms. If the oldest is already overdue, the wait is clamped
        // to 1 ms. The filter always removes that oldest entry, so the list changes and the effect
        // runs again for the next one.
        val oldest = highlight.value.minOfOrNull { it.observedAt } ?: return@LaunchedEffect
        delay((oldest + 450L - SystemClock.elapsedRealtime()).coerceAtLeast(1L))
        val now = SystemClock.elapsedRealtime()
        highlight.value = highlight.value.filter { now - it.observedAt < 450L }
    }

    // Stays null until the camera effect binds a camera. While it is null, cameraInfo is null, the
    // zoom button is hidden and the torch button is disabled.
    val cameraHolder = remember { mutableStateOf<Camera?>(null) }
    val camera by cameraHolder
    val cameraInfo = camera?.cameraInfo
    val torchEnabledHolder = remember { mutableStateOf(false) }
    var torchEnabled by torchEnabledHolder
    val cameraErrorHolder = remember { mutableStateOf<String?>(null) }
    var cameraError by cameraErrorHolder
    val scanErrorHolder = remember { mutableStateOf<String?>(null) }
    var scanError by scanErrorHolder
    val statusTextHolder = remember { mutableStateOf<String?>(null) }
    // Retry increments this key, which disposes and restarts the camera DisposableEffect.
    var cameraRestartKey by remember { mutableStateOf(0) }
    // Seeded from initialZoom only on first composition. Later changes to the initialZoom
    // parameter do not reset it.
    val zoomHolder = remember { mutableStateOf(initialZoom) }
    val zoom by zoomHolder
    val zoomStateHolder = remember { mutableStateOf<ZoomState?>(null) }
    val zoomRequestIdHolder = remember { mutableStateOf(0L) }
    val lastZoomRequestIdHolder = remember { mutableStateOf(0L) }
    var zoomMenuExpanded by remember { mutableStateOf(false) }
    var zoomChangedAt by remember { mutableStateOf(0L) }
    // Starts equal to codeCount, so the first run of the effect below sees no increase and shows
    // no success state.
    var previousCount by remember { mutableStateOf(codeCount) }
    val codeAddedState = remember { mutableStateOf(false) }
    var showSuccess by codeAddedState

    // Example: a count going from 5 to 6 shows success for 1 s. If the count changes again within
    // that second, the effect restarts and the pending delay is cancelled. A decrease or an equal
    // value sets the flag to false at once.
    LaunchedEffect(codeCount) {
        val increased = codeCount > previousCount
        previousCount = codeCount
        showSuccess = increased
        if (increased) {
            delay(1000L)
            showSuccess = false
        }
    }

    // Keyed on the view, the lifecycle owner and the restart counter. onCheckFrame is passed once
    // as it was when the effect started, and also as a holder that tracks later values. The effect
    // scope is handed over so the helper can register its own cleanup.
    DisposableEffect(previewView, lifecycleOwner, cameraRestartKey) {
        cameraPreviewEffect(
            executor = executor,
            onBatch = onCheckFrame,
            lifecycleOwner = lifecycleOwner,
            previewView = previewView,
            statusTextHolder = statusTextHolder,
            errorTextHolder = scanErrorHolder,
            onBatchHolder = currentOnCheckFrame,
            isScanningHolder = currentScanEnabled,
            isHighlightingHolder = currentFramesEnabled,
            highlightsHolder = highlight,
            onScanHolder = currentOnBarcode,
            cameraHolder = cameraHolder,
            context = context,
            initialZoom = initialZoom,
            zoomRatioHolder = zoomHolder,
            zoomRequestIdHolder = zoomRequestIdHolder,
            zoomStateHolder = zoomStateHolder,
            lastZoomRequestIdHolder = lastZoomRequestIdHolder,
            cameraErrorHolder = cameraErrorHolder,
            torchOnHolder = torchEnabledHolder,
            disposableEffectScope = this,
        )
    }

    // A background luminance under 0.5 counts as a dark theme, and the panel, border and button
    // colours below switch on it.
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

    // Black fills any area the cropped preview does not cover.
    Box(modifier = modifier.background(Color.Black)) {
        // The factory returns the remembered view, so recomposition keeps the same camera surface.
        AndroidView(
            factory = { previewView },
            modifier = Modifier.fillMaxSize()
        )
        // Transparent layer above the preview that takes pinch-to-zoom and tap-to-focus gestures.
        Canvas(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(
                    camera,
                    ZoomPointerInputHandler(
                        previewView,
                        executor,
                        zoomHolder,
                        cameraHolder,
                        zoomStateHolder,
                        zoomRequestIdHolder
                    )
                )
        ) { }
        // Overlay precedence: a check overlay wins, then live outlines when frames are enabled,
        // otherwise the static scan-area guide.
        if (checkOverlay != null) {
            checkOverlay()
        } else if (framesEnabled) {
            for (outline in highlight.value) {
                // Keying by identityKey keeps each outline's remembered state attached to the same
                // code as the list is replaced. Scan feedback goes only to the outline whose
                // identityKey matches.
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
                            CameraControlIcon(CameraControl.Back)
                            Spacer(Modifier.width(4.dp))
                            Text("Назад", style = MaterialTheme.typography.labelLarge)
                        }
                        // weight(1f) pushes the torch button to the end of the row and limits the
                        // name to the remaining width on one line.
                        Text(collectionName, modifier = Modifier.weight(1f), maxLines = 1)
                        // The torch appears only in normal scanning mode, not when frames go to
                        // onCheckFrame.
                        if (onCheckFrame == null) {
                            // Captured at composition, so a click toggles the torch on the camera
                            // that was bound when the button was drawn.
                            val activeCamera = camera
                            IconToggleButton(
                                checked = torchEnabled,
                                onCheckedChange = {
                                    if (activeCamera != null) {
                                        // The target state comes from the current flag, and the
                                        // flag changes only after the enableTorch future completes
                                        // without error. A failure leaves the flag unchanged and
                                        // raises a camera error, which brings up the banner with
                                        // Retry.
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
                                modifier = Modifier.semantics {
                                    contentDescription = if (torchEnabled) "Фонарик: вкл" else "Фонарик: выкл"
                                },
                                enabled = activeCamera?.cameraInfo?.hasFlashUnit() == true,
                                colors = IconButtonDefaults.iconToggleButtonColors(contentColor = panelContentColor)
                            ) {
                                CameraControlIcon(CameraControl.Flash)
                            }
                        }
                    }
                }
                // Banner text by priority: camera error, then scan error, then the session limit
                // once codeCount reaches MAX_CODES_PER_SESSION. After that comes statusMessage,
                // but only when it starts with one of the three listed prefixes. Any other status
                // text yields null, and no banner is shown.
                val message = cameraError
                    ?: scanError
                    ?: if (codeCount >= MAX_CODES_PER_SESSION) {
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
                            // Retry is offered only for camera or scan errors. It clears both
                            // errors and bumps the restart key to rebind the camera.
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
            // The bottom counter bar exists only in normal mode.
            if (onCheckFrame == null) {
                Surface(
                    modifier = Modifier.fillMaxWidth().height(88.dp),
                    shape = RoundedCornerShape(20.dp),
                    color = panelColor,
                    contentColor = panelContentColor,
                    border = panelBorder
                ) {
                    // The success flag is passed as a State rather than a value, so the row reads
                    // it itself when it changes.
                    CameraCounterRow(
                        count = codeCount,
                        isScanning = scanEnabled,
                        activeButtonColor = secondaryButtonColor,
                        idleButtonColor = accentColor,
                        overlayContentColor = panelContentColor,
                        onPlayPauseClick = onTogglePause,
                        buttonBorder = panelBorder,
                        onSecondaryClick = onBack,
                        codeAddedState = codeAddedState,
                    ) {
                        Column(
                            verticalArrangement = Arrangement.spacedBy(2.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            CameraControlIcon(CameraControl.Done)
                            Text("Готово", style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
        }
        // The zoom control appears only after a camera is bound, because its range comes from
        // cameraInfo.
        if (cameraInfo != null) {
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
                        // Reads the camera's current zoom state when the menu content composes.
                        // Missing state falls back to 1x, and max is clamped to at least min so
                        // the slider range stays valid. Example: no zoom state gives a 1..1 range,
                        // with the value clamped to 1.
                        val zoomState = cameraInfo.zoomState.value
                        val minZoom = zoomState?.minZoomRatio ?: 1f
                        val maxZoom = (zoomState?.maxZoomRatio ?: 1f).coerceAtLeast(minZoom)
                        Slider(
                            value = zoom.coerceIn(minZoom, maxZoom),
                            onValueChange = { value ->
                                zoomChangedAt = SystemClock.elapsedRealtime()
                                changeZoom(executor, cameraHolder, zoomStateHolder, zoomHolder, zoomRequestIdHolder, value)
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

/** The camera over the open collection: its codes go to the view model, Back returns to the list. */
@Composable
internal fun ScannerCamera(lifecycleOwner: LifecycleOwner, viewModel: ScannerViewModel) {
    // Each flow is collected as Compose state, so any change recomposes the preview with fresh
    // arguments.
    val sessionId by viewModel.getSessionId().collectAsState()
    val sessions by viewModel.getSessions().collectAsState()
    val scanning by viewModel.getScanning().collectAsState()
    val scanFeedback by viewModel.getScanFeedback().collectAsState()
    val message by viewModel.getMessage().collectAsState()
    val settings by viewModel.getSettings().collectAsState()
    // If the current session id has no match in the list, the bar shows an empty name and a count
    // of 0.
    val session = sessions.firstOrNull { it.id == sessionId }
    CameraPreview(
        lifecycleOwner = lifecycleOwner,
        modifier = Modifier.fillMaxSize(),
        scanEnabled = scanning,
        collectionName = session?.name.orEmpty(),
        codeCount = session?.codeCount ?: 0L,
        scanFeedback = scanFeedback,
        statusMessage = message,
        initialZoom = (settings ?: ScanSettings()).initialZoom,
        framesEnabled = (settings ?: ScanSettings()).framesEnabled,
        onBack = viewModel::closeCamera,
        onTogglePause = viewModel::toggleScanning,
        onBarcode = viewModel::submit,
    )
}
