/*
 * Drives one check as a small state machine. With no checked code and camera permission, the
 * camera view feeds its selection into selection state, and the button copies the selection's
 * ready code into checkedCode. Setting checkedCode keys a LaunchedEffect that clears result and
 * awaits checkKmCode. The result page then shows a spinner while result is null, then the info
 * overview and/or the error with a retry, then a button back to scanning. Camera permission is
 * read again on every resume, and without it (and with no code) the page shows only a button that
 * asks for the camera.
 */
package ru.welronia.markscanner

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import ru.welronia.markscanner.ui.theme.TitaniumButton
import ru.welronia.markscanner.ui.theme.TitaniumCard
import ru.welronia.markscanner.ui.theme.TitaniumColors
import ru.welronia.markscanner.ui.theme.TitaniumSecondaryButton

/**
 * Checks one marking code: the camera picks the code nearest the centre, "Проверить" sends the
 * ready code to the code-check service and the answer (or its error, with a retry) is shown.
 */
@Composable
fun CheckKmScreen(
    lifecycleOwner: LifecycleOwner,
    initialZoom: Float,
    drawFrames: Boolean,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Asks the system each time rather than caching, since both the initial state and the resume
    // observer need the current answer.
    fun cameraPermitted() =
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    // Starts from the permission at first composition; after that, the launcher callback and the
    // resume observer keep it current.
    var cameraGranted by remember { mutableStateOf(cameraPermitted()) }
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        cameraGranted = granted
    }
    // A permission given in the system settings counts as soon as the app is back in front.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) cameraGranted = cameraPermitted()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // DisposableEffect needs a DisposableEffectResult as its last expression; here that result
        // comes from CheckKmDisposableEffect, which is handed the observer added just above.
        CheckKmDisposableEffect(lifecycleOwner, observer)
    }

    // Plain remember, so the camera's last selection starts empty and is not kept across
    // recreation; Проверить stays disabled until the camera reports a ready code.
    var selection by remember { mutableStateOf(CheckKmSelection()) }
    // The code under check; null while the camera is choosing one.
    var checkedCode by rememberSaveable { mutableStateOf<String?>(null) }
    // result is not saveable while checkedCode is, so after a recreation the effect below runs
    // again for the restored code and fetches a new answer.
    var result by remember { mutableStateOf<CheckKmResult?>(null) }
    // Only the retry button bumps this; as an effect key, each increment restarts the request for
    // the same code even though checkedCode is unchanged.
    var attempt by remember { mutableStateOf(0) }

    // A new code or a retry starts a fresh request; leaving the result cancels it.
    LaunchedEffect(checkedCode, attempt) {
        val code = checkedCode ?: return@LaunchedEffect
        // Clearing first makes the page show the progress card during a retry instead of the
        // previous error.
        result = null
        // Suspends until the answer arrives; if checkedCode or attempt changes meanwhile, this
        // coroutine is cancelled and its answer never reaches result.
        result = checkKmCode(code)
    }

    // Returns to the camera: clearing checkedCode sends the next composition into the camera
    // branch, and resetting selection keeps the old ready code from enabling Проверить before the
    // camera reports again.
    fun scanNext() {
        checkedCode = null
        result = null
        selection = CheckKmSelection()
    }

    // Back goes to the scanner only while a code is under check; otherwise this handler is
    // disabled and back is left to handlers outside this screen.
    BackHandler(enabled = checkedCode != null) { scanNext() }

    // Copied to a local val so it can be smart-cast after the null checks, which a delegated state
    // property cannot be.
    val code = checkedCode
    // A code in hand wins over the camera even when permission is missing, so a running or shown
    // check is never replaced by the camera view.
    if (code == null && cameraGranted) {
        Column(modifier = Modifier.fillMaxSize()) {
            CheckKmCamera(
                lifecycleOwner = lifecycleOwner,
                modifier = Modifier.fillMaxWidth().weight(1f),
                initialZoom = initialZoom,
                drawFrames = drawFrames,
                onBack = onBack,
                onSelection = { selection = it },
            )
            Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text(selection.state.label, style = MaterialTheme.typography.bodyMedium)
                // readyCode is null until the selection has a code ready; that disables the button
                // and keeps the click from ever setting a null code.
                TitaniumButton(
                    onClick = { checkedCode = selection.readyCode },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = selection.readyCode != null,
                ) {
                    CheckKmGlyph("check")
                    Spacer(Modifier.width(8.dp))
                    Text("Проверить", style = MaterialTheme.typography.labelLarge)
                }
            }
        }
        // The early return keeps the result page below from also composing in the camera state.
        return
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // Leaves the screen when no code is checked (the permission page) and returns to scanning
        // otherwise.
        IconButton(
            onClick = { if (code == null) onBack() else scanNext() },
            modifier = Modifier.padding(4.dp).semantics { contentDescription = "Назад" },
        ) {
            CheckKmGlyph("back")
        }
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Reached only with no code and no permission, since the other no-code case returned
            // above.
            if (code == null) {
                TitaniumButton(onClick = { cameraPermission.launch(Manifest.permission.CAMERA) }) {
                    Text("Разрешить камеру")
                }
                return@Column
            }
            val answer = result
            // null means the effect's request has not finished, either the first time or after a
            // retry cleared it.
            if (answer == null) {
                TitaniumCard(modifier = Modifier.fillMaxWidth()) {
                    Row(
                        modifier = Modifier.padding(20.dp),
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        CircularProgressIndicator(modifier = Modifier.size(26.dp), strokeWidth = 2.dp)
                        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            Text(
                                "Проверяем КМ",
                                fontWeight = FontWeight.SemiBold,
                                style = MaterialTheme.typography.titleSmall,
                            )
                            Text(
                                "Получаем сведения о маркировке",
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
                return@Column
            }
            // info and error are checked separately, so an answer that carries both shows the
            // overview and the error with its retry together.
            answer.info?.let { info ->
                // The area is a Box: the overview's cards need a Column to stand one under another.
                CheckKmSelectionArea {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        CheckKmOverview(info = info, code = code)
                    }
                }
            }
            answer.error?.let { error ->
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(modifier = Modifier.size(40.dp), contentAlignment = Alignment.Center) {
                        CheckKmGlyph("alert")
                    }
                    Text(error, color = TitaniumColors.Error, style = MaterialTheme.typography.bodyMedium)
                }
                // Incrementing attempt restarts the effect above for the same code.
                TitaniumSecondaryButton(onClick = { attempt++ }) {
                    Text("Повторить проверку")
                }
            }
            TitaniumButton(onClick = ::scanNext, modifier = Modifier.fillMaxWidth()) {
                CheckKmGlyph("scan")
                Spacer(Modifier.width(8.dp))
                Text("Сканировать следующий", style = MaterialTheme.typography.labelLarge)
            }
        }
    }
}
