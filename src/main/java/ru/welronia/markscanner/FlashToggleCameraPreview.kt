/*
 * Shows a full-screen back-camera preview with a top bar and, when something fails, an error panel
 * with a retry button. The top bar holds a back button, an optional title and a torch toggle.
 * FlashToggleCameraPreview keeps all the state in remembered MutableStates and passes them down to
 * the bar and the error panel, which write back into them. The camera is bound in a
 * DisposableEffect keyed on the lifecycle owner and a retry counter, so pressing retry disposes
 * the old binding and binds again. Torch changes go through the camera control's future, and the
 * toggle follows only a request that completed.
 */
package ru.welronia.markscanner

import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.camera.view.transform.OutputTransform
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor

/**
 * When onSelection is null, the bar shows the title and the back button uses the assembly
 * description. Otherwise a spacer replaces the title and the plain back description is used.
 */
@Composable
internal fun FlashToggleCameraPreview(
    title: String,
    onBack: () -> Unit,
    onSelection: ((List<ZxingScan>, PreviewView, OutputTransform, Long, Long) -> Unit)? = null,
) {
    val context = LocalContext.current
    val appContext = context.applicationContext
    // The main executor runs both the provider listener and the torch listeners, so every state
    // write below happens on the main thread.
    val executor = remember(context) { ContextCompat.getMainExecutor(context) }
    // The PreviewView is built once per application context and remembered, so the AndroidView
    // factory and the surface provider share the same view across recompositions. FILL_CENTER
    // scales the feed to cover the whole view.
    val cameraView = remember(appContext) {
        PreviewView(appContext).apply {
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
    }
    val results = remember { mutableStateOf<List<ZxingScan>>(emptyList()) }
    val checkSelection = remember {
        mutableStateOf<((List<ZxingScan>, PreviewView, OutputTransform, Long, Long) -> Unit)?>(null)
    }
    val torchState = remember { mutableStateOf(false) }
    // Holds the bound Camera so the flash toggle and the lifecycle observer reach it.
    val cameraState = remember { mutableStateOf<Camera?>(null) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val messageState = remember { mutableStateOf<String?>(null) }
    // This is used only as a key of the binding effect. Changing its value is what triggers a
    // rebind.
    val retryState = remember { mutableStateOf(0) }

    val lifecycleOwner = LocalLifecycleOwner.current

    // On ON_STOP the shown results and the selection are cleared and the torch is switched off.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                results.value = emptyList()
                cameraPreviewResetCheckSelection(cameraView, checkSelection)
                // With no bound camera, the safe call skips the torch request. The toggle state is
                // still reset, so it shows off either way.
                cameraState.value?.cameraControl?.enableTorch(false)
                torchState.value = false
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // Binds the preview to the back camera; a retry binds it again. A failure shows the error
    // column.
    DisposableEffect(lifecycleOwner, retryState.value) {
        val preview = Preview.Builder().build()
        var provider: ProcessCameraProvider? = null
        // The provider future can finish after this effect was disposed, for example after a retry
        // or leaving the screen. The flag makes the listener return without binding a preview that
        // nothing would unbind.
        var disposed = false
        val providerFuture = ProcessCameraProvider.getInstance(context)
        providerFuture.addListener({
            if (disposed) return@addListener
            try {
                provider = providerFuture.get()
                preview.setSurfaceProvider(cameraView.surfaceProvider)
                // bindToLifecycle opens and closes the camera with the owner's lifecycle. Storing
                // the returned Camera recomposes the flash row, which then reads hasFlashUnit from
                // it.
                cameraState.value = provider?.bindToLifecycle(lifecycleOwner, CameraSelector.DEFAULT_BACK_CAMERA, preview)
            } catch (e: Exception) {
                // Any exception from get(), setting the surface or binding produces the same fixed
                // message. The exception itself is dropped.
                errorState.value = CAMERA_ERROR_MESSAGE
            }
        }, executor)
        onDispose {
            disposed = true
            // provider is still null if the listener never ran, and then nothing is unbound. Only
            // this effect's preview use case is released.
            provider?.unbind(preview)
            // Clearing the camera disables the flash button until the next binding stores a new
            // Camera.
            cameraState.value = null
            torchState.value = false
        }
    }

    // Children draw in order: the camera feed at the bottom, the canvas over it, and the bar and
    // error panel on top.
    Box(modifier = Modifier.fillMaxSize()) {
        AndroidView(factory = { cameraView }, modifier = Modifier.fillMaxSize())
        Canvas(modifier = Modifier.fillMaxSize()) {
            cameraPreviewCanvasDraw()
        }

        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            CameraPreviewFlashRow(
                contentColor = Color.White,
                onSelection = onSelection,
                onBack = onBack,
                title = title,
                executor = executor,
                torchState = torchState,
                cameraState = cameraState,
                errorState = errorState,
            )

            // The error panel exists only while errorState holds a message. The retry button
            // clears it, so the panel disappears while the rebind runs.
            errorState.value?.let { errorMessage ->
                CameraPreviewErrorColumn(
                    message = errorMessage,
                    errorState = errorState,
                    messageState = messageState,
                    retryState = retryState,
                )
            }
        }
    }
}

private fun cameraPreviewResetCheckSelection(
    cameraView: PreviewView,
    checkSelection: MutableState<((List<ZxingScan>, PreviewView, OutputTransform, Long, Long) -> Unit)?>,
) {
    checkSelection.value = { _, _, _, _, _ -> }
}

private fun DrawScope.cameraPreviewCanvasDraw() {
}

@Composable
private fun CameraPreviewFlashRow(
    contentColor: Color,
    onSelection: ((List<ZxingScan>, PreviewView, OutputTransform, Long, Long) -> Unit)?,
    onBack: () -> Unit,
    title: String,
    executor: Executor,
    torchState: MutableState<Boolean>,
    cameraState: MutableState<Camera?>,
    errorState: MutableState<String?>,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Back button — left side, 48dp touch target.
        Button(
            onClick = onBack,
            modifier = Modifier
                .heightIn(min = 48.dp)
                .semantics {
                    cameraPreviewBackSemantics(onSelection, this)
                },
            colors = ButtonDefaults.buttonColors(
                contentColor = contentColor,
            ),
            contentPadding = PaddingValues(horizontal = 8.dp),
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = null,
            )
        }

        // Title — fills remaining width between the two buttons.
        if (onSelection == null) {
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyLarge,
            )
        } else {
            Spacer(
                modifier = Modifier.weight(1f),
            )
        }

        // Flash toggle button — 48dp touch target, enabled only when the camera has a flash unit.
        val torchOn = torchState.value
        val camera = cameraState.value
        // This is false while no camera is bound, so the toggle stays disabled until binding has
        // stored a Camera.
        val hasFlashUnit = camera?.cameraInfo?.hasFlashUnit() == true
        // onCheckedChange ignores the value the button proposes and flips the stored state
        // instead. checked only changes once the torch request succeeds.
        IconToggleButton(
            checked = torchOn,
            onCheckedChange = { cameraPreviewToggleTorch(executor, cameraState, torchState, errorState) },
            modifier = Modifier
                .size(48.dp)
                .semantics {
                    cameraPreviewTorchSemantics(torchState, this)
                },
            enabled = hasFlashUnit,
            colors = IconButtonDefaults.iconToggleButtonColors(
                containerColor = Color.Transparent,
                contentColor = contentColor,
                disabledContainerColor = Color.Transparent,
                checkedContainerColor = Color.Transparent,
                checkedContentColor = MaterialTheme.colorScheme.primary,
            ),
        ) {
            Text("\u26A1")
        }
    }
}

private fun cameraPreviewBackSemantics(
    onSelection: ((List<ZxingScan>, PreviewView, OutputTransform, Long, Long) -> Unit)?,
    semanticsScope: SemanticsPropertyReceiver,
) {
    // The back description depends only on whether onSelection was given, matching the
    // title-or-spacer choice in the bar.
    semanticsScope.contentDescription = if (onSelection == null) {
        BACK_TO_ASSEMBLY_DESCRIPTION
    } else {
        BACK_DESCRIPTION
    }
}

private fun cameraPreviewTorchSemantics(
    torchState: MutableState<Boolean>,
    semanticsScope: SemanticsPropertyReceiver,
) {
    // The torch description follows torchState, so it changes only after a torch request has
    // succeeded.
    semanticsScope.contentDescription = if (torchState.value) {
        TORCH_ON_DESCRIPTION
    } else {
        TORCH_OFF_DESCRIPTION
    }
}

// Flips the torch relative to the current state; failures are reported through the error state.
private fun cameraPreviewToggleTorch(
    executor: Executor,
    cameraState: MutableState<Camera?>,
    torchState: MutableState<Boolean>,
    errorState: MutableState<String?>,
) {
    val camera = cameraState.value
    val enable = !torchState.value
    // With no bound camera the future is null and no listener is added. Neither torchState nor
    // errorState changes.
    val future = camera?.cameraControl?.enableTorch(enable)
    // The listener runs on the main executor, so the states are written on the main thread.
    future?.addListener({ cameraPreviewOnTorchToggled(future, enable, torchState, errorState) }, executor)
}

private fun cameraPreviewOnTorchToggled(
    future: ListenableFuture<*>,
    enable: Boolean,
    torchState: MutableState<Boolean>,
    errorState: MutableState<String?>,
) {
    // The listener runs only after the future has finished, so get() returns at once. runCatching
    // turns a failed or cancelled torch request into the error message instead of an exception on
    // the main thread. Only a request that succeeded changes the toggle.
    val result = runCatching { future.get() }
    if (result.isFailure) {
        errorState.value = TORCH_ERROR_MESSAGE
    } else {
        // enable was computed before the request, so the toggle is set to that value rather than
        // flipped again. Example: off, press, the request succeeds, and torchState becomes true.
        torchState.value = enable
    }
}

@Composable
private fun CameraPreviewErrorColumn(
    message: String,
    errorState: MutableState<String?>,
    messageState: MutableState<String?>,
    retryState: MutableState<Int>,
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
    ) {
        Text(
            text = message,
            style = MaterialTheme.typography.titleMedium,
        )
        // Inside this panel errorState is normally non-null, because the panel is shown only then.
        // The button therefore appears whenever the panel does.
        if (errorState.value != null || messageState.value != null) {
            Button(
                onClick = {
                    errorState.value = null
                    cameraPreviewBumpCounter(retryState)
                },
            ) {
                Text("Повторить")
            }
        }
    }
}

private fun cameraPreviewBumpCounter(retryState: MutableState<Int>) {
    // Each retry press adds one, so 0 becomes 1, then 2. The camera binding is keyed on it.
    retryState.value = retryState.value + 1
}

/**
 * These are the contentDescription values for the back button and the torch toggle, chosen by the
 * two semantics helpers above.
 */
private val BACK_TO_ASSEMBLY_DESCRIPTION = "Вернуться к сборке"
private val BACK_DESCRIPTION = "Назад"
private val TORCH_OFF_DESCRIPTION = "Фонарик выключен"
private val TORCH_ON_DESCRIPTION = "Фонарик включён"
/**
 * TORCH_ERROR_MESSAGE is written to errorState by a failed torch request. CAMERA_ERROR_MESSAGE is
 * written by a failed camera binding. Either one opens the error panel with its retry button.
 */
private val TORCH_ERROR_MESSAGE = "Не удалось переключить фонарик."
private val CAMERA_ERROR_MESSAGE = "Не удалось открыть заднюю камеру. Проверьте разрешение и доступность камеры, затем повторите попытку."
