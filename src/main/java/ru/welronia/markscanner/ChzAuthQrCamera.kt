/*
 * Shows a back-camera preview in Compose and scans its frames for a QR code, passing the decoded
 * text to onQr on the main thread at most once per camera session. A DisposableEffect builds the
 * CameraX preview and analysis use cases and binds them once the PreviewView has a layout. It also
 * tears them down on dispose. Atomic flags shared by the analyzer thread and main-thread callbacks
 * decide whether frames are scanned and results delivered. Failures are routed through
 * reportFailure to an overlay whose retry button restarts the effect with fresh flags.
 */
package ru.welronia.markscanner

import android.view.View
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import zxingcpp.BarcodeReader

@Composable
fun ChzAuthQrCamera(
    lifecycleOwner: LifecycleOwner,
    modifier: Modifier = Modifier,
    onQr: (String) -> Unit,
) {
    val context = LocalContext.current
    val mainExecutor = remember(context) { ContextCompat.getMainExecutor(context) }
    val previewView = remember(context) {
        PreviewView(context).apply {
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            scaleType = PreviewView.ScaleType.FIT_CENTER
        }
    }
    // The effect is not keyed on onQr, so this holder lets a new callback take effect without
    // rebinding the camera.
    val currentOnQr = rememberUpdatedState(onQr)
    val errorState = remember { mutableStateOf<String?>(null) }
    // This is an effect key: incrementing it disposes the current session and starts a new one.
    val retryCount = remember { mutableStateOf(0) }
    DisposableEffect(previewView, lifecycleOwner, retryCount.value) {
        val disposedRef = AtomicBoolean(false)
        val handledRef = AtomicBoolean(false)
        val degradedRef = AtomicBoolean(false)
        // Seeded from the current state so the analyzer gate is correct before the observer
        // receives any event.
        val startedRef = AtomicBoolean(lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
        // A single thread runs every analyzer call in order, so the lazily created barcodeReader
        // is only touched from that thread.
        val analyzerExecutor = Executors.newSingleThreadExecutor()
        var cameraProvider: ProcessCameraProvider? = null
        var barcodeReader: BarcodeReader? = null
        val preview = Preview.Builder().build()
        // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is still busy, so slow
        // decoding never builds a backlog.
        val analysis = ImageAnalysis.Builder()
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build()
        // Clears any message left by the previous session, which hides the overlay when Retry
        // restarts the effect.
        errorState.value = null

        val lifecycleObserver = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_START -> startedRef.set(true)
                Lifecycle.Event.ON_STOP -> startedRef.set(false)
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(lifecycleObserver)

        analysis.setAnalyzer(analyzerExecutor) { image ->
            try {
                // Frames are skipped after dispose, while stopped, once a code was claimed, or
                // after a failure; the finally block still closes them.
                if (disposedRef.get() || !startedRef.get() || handledRef.get() || degradedRef.get()) {
                    return@setAnalyzer
                }
                // The reader is created on the first scanned frame, so a failure to load it
                // surfaces in the catch blocks below.
                val readerInstance = barcodeReader ?: BarcodeReader(
                    BarcodeReader.Options(
                        formats = setOf(BarcodeReader.Format.QR_CODE),
                        tryHarder = true,
                        tryRotate = true,
                        tryInvert = true,
                        maxNumberOfSymbols = 1,
                        textMode = BarcodeReader.TextMode.PLAIN,
                    ),
                ).also { barcodeReader = it }
                // takeIf claims the handled flag before posting, so later frames hit the gate
                // above while the main thread is still pending.
                readerInstance.read(image)
                    .firstOrNull { it.error == null && it.format == BarcodeReader.Format.QR_CODE }
                    ?.text
                    ?.takeIf { handledRef.compareAndSet(false, true) }
                    ?.let { detectedToken ->
                        mainExecutor.execute {
                            // If the lifecycle goes inactive before we post back to the main
                            // thread, reopen the delivery gate so a later resume can rescan.
                            if (!disposedRef.get() && startedRef.get()) {
                                currentOnQr.value(detectedToken)
                            } else {
                                handledRef.set(false)
                            }
                        }
                    }
            } catch (e: LinkageError) {
                // LinkageError is not an Exception, so it needs its own catch; either path sets
                // degraded and stops scanning until Retry.
                reportFailure(
                    failed = degradedRef,
                    executor = mainExecutor,
                    disposed = disposedRef,
                    errorState = errorState,
                    message = "QR-сканер недоступен. Введите токен вручную.",
                )
            } catch (e: Exception) {
                reportFailure(
                    failed = degradedRef,
                    executor = mainExecutor,
                    disposed = disposedRef,
                    errorState = errorState,
                    message = "Не удалось прочитать QR. Повторите попытку или введите токен вручную.",
                )
            } finally {
                // Each frame must be closed before the analyzer is given the next one.
                image.close()
            }
        }
        // Always called on the main thread, either directly from the effect or from the layout
        // listener.
        fun startCamera() {
            if (disposedRef.get()) {
                return
            }
            val providerFuture = ProcessCameraProvider.getInstance(context)
            // The provider future may complete after dispose, so the listener checks the flag
            // again before binding.
            providerFuture.addListener({
                if (disposedRef.get()) {
                    return@addListener
                }
                try {
                    cameraProvider = providerFuture.get()
                    preview.setSurfaceProvider(previewView.surfaceProvider)
                    // Binding to lifecycleOwner lets CameraX start and stop the camera with that
                    // lifecycle.
                    cameraProvider?.bindToLifecycle(
                        lifecycleOwner,
                        CameraSelector.DEFAULT_BACK_CAMERA,
                        preview,
                        analysis,
                    )
                } catch (e: Exception) {
                    reportFailure(
                        failed = degradedRef,
                        executor = mainExecutor,
                        disposed = disposedRef,
                        errorState = errorState,
                        message = "Камера недоступна. Проверьте разрешение или введите токен вручную.",
                    )
                }
            }, mainExecutor)
        }

        // The camera starts right away only if the view already has a completed layout.
        if (previewView.isLaidOut && !previewView.isLayoutRequested) {
            startCamera()
        } else {
            // Start the camera only once the preview view has been laid out.
            previewView.addOnLayoutChangeListener(
                object : View.OnLayoutChangeListener {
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
                        // Removing itself first means later layout passes never bind the camera a
                        // second time.
                        view.removeOnLayoutChangeListener(this)
                        if (!disposedRef.get()) {
                            startCamera()
                        }
                    }
                },
            )
        }

        onDispose {
            // Set first so that pending main-thread posts, the provider listener and queued frames
            // all stop.
            disposedRef.set(true)
            startedRef.set(false)
            lifecycleOwner.lifecycle.removeObserver(lifecycleObserver)
            analysis.clearAnalyzer()
            // Unbinds only this session's two use cases and leaves other bindings on the shared
            // provider alone.
            cameraProvider?.unbind(preview, analysis)
            // shutdown lets a frame that is already running finish, and that frame then returns
            // early because of the disposed flag.
            analyzerExecutor.shutdown()
        }
    }
    Box(modifier = modifier) {
        AndroidView(
            factory = { previewView },
            modifier = Modifier.fillMaxSize(),
        )
        // The message overlay sits above the preview whenever a failure has been reported.
        errorState.value?.let { message ->
            Surface(
                modifier = Modifier
                    .align(Alignment.Center)
                    .padding(16.dp),
                color = MaterialTheme.colorScheme.surface,
            ) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text(text = message)
                    // Bumping the counter restarts the DisposableEffect, which resets all flags
                    // and clears this message.
                    TextButton(onClick = { retryCount.value += 1 }) {
                        Text("Повторить")
                    }
                }
            }
        }
    }
}

/**
 * Only the first failure in a session posts a message, because the compareAndSet succeeds once per
 * flag. The same degraded flag also stops the analyzer, and the post is dropped if the session was
 * disposed before it ran.
 */
private fun reportFailure(
    failed: AtomicBoolean,
    executor: Executor,
    disposed: AtomicBoolean,
    errorState: MutableState<String?>,
    message: String,
) {
    if (failed.compareAndSet(false, true)) {
        executor.execute {
            if (!disposed.get()) {
                errorState.value = message
            }
        }
    }
}
