/*
 * Builds the app's top screen from the view model's state flows and a few saveable flags, picking
 * one screen per recomposition in a fixed priority: settings, registry sign-in, single-code check,
 * PDF import results, Home, camera, collection. The same flags and session state enable the
 * BackHandlers, so Back closes whatever is showing before it leaves a collection. A lifecycle
 * observer reports foreground state to the view model, and a LaunchedEffect turns a finished
 * online check into a snackbar and then hands that result back to the view model.
 */
package ru.welronia.markscanner

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import ru.welronia.markscanner.ui.theme.TitaniumSnackbarHost

/**
 * Root of the app: Home while no collection is open (sessionId 0), otherwise the collection or,
 * while the camera is open, the camera over it. Settings, the registry sign-in, the PDF import and
 * the single-code check open from Home.
 * The view model's message is shown as a status line at the bottom; the online check's result
 * message as a snackbar.
 */
@Composable
fun ScannerScreen(
    lifecycleOwner: LifecycleOwner,
    viewModel: ScannerViewModel,
    chzAuthViewModel: ChzAuthViewModel,
) {
    // A sessionId of 0 means no collection is open, and the screen choice and Back handling below
    // test against it.
    val sessionId by viewModel.getSessionId().collectAsState()
    val cameraOpen by viewModel.getCameraOpen().collectAsState()
    val message by viewModel.getMessage().collectAsState()
    val settings by viewModel.getSettings().collectAsState()
    val pdfImport by viewModel.getPdfImport().collectAsState()
    val chzProgress by viewModel.getChzProgress().collectAsState()
    val chzSnackbar = remember { SnackbarHostState() }
    // rememberSaveable keeps these overlay flags across configuration changes, so an open overlay
    // stays open after rotation.
    var settingsOpen by rememberSaveable { mutableStateOf(false) }
    // The sign-in screen handles Back itself.
    var chzAuthOpen by rememberSaveable { mutableStateOf(false) }
    var pdfPickerOpen by rememberSaveable { mutableStateOf(false) }
    var checkKmOpen by rememberSaveable { mutableStateOf(false) }

    // The view model takes scans only while the activity is at least started.
    DisposableEffect(lifecycleOwner, viewModel) {
        val observer = object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                // targetState is the state being entered, so ON_START gives STARTED and reports
                // true, while ON_STOP gives CREATED and reports false.
                viewModel.setForeground(event.targetState.isAtLeast(Lifecycle.State.STARTED))
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // Returned as the effect's disposal result, so it runs when the screen leaves composition
        // or when lifecycleOwner or viewModel changes.
        LifecycleObserverDisposable(lifecycleOwner, observer, viewModel)
    }

    // Keyed on chzProgress, so the effect restarts for each new progress value, and only a
    // finished run that carries a message reaches the snackbar.
    LaunchedEffect(chzProgress) {
        val progress = chzProgress
        if (progress.message != null && !progress.running) {
            showChzSnackbar(chzSnackbar, progress.message)
            // The progress value that was shown is passed back, not a fresh value read from the
            // flow.
            viewModel.consumeChzResult(progress)
        }
    }

    // When several handlers are enabled, the one composed last, lower in this list, receives Back.
    BackHandler(enabled = settingsOpen) { settingsOpen = false }
    // Enabled under the same condition as the PdfImportScreen branch, so Back on that screen
    // dismisses the import.
    BackHandler(enabled = sessionId == 0L && pdfImport != null) { viewModel.dismissPdfImport() }
    BackHandler(enabled = checkKmOpen) { checkKmOpen = false }
    // With a collection open, Back closes the camera first, and only a second Back closes the
    // session.
    BackHandler(enabled = sessionId != 0L) {
        if (cameraOpen) viewModel.closeCamera() else viewModel.closeSession()
    }

    Scaffold(
        snackbarHost = { TitaniumSnackbarHost(chzSnackbar) },
        bottomBar = {
            if (message.isNotBlank()) {
                // Only a non-blank message takes space in the bottom bar; otherwise the bar is
                // empty.
                Text(
                    message,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                )
            }
        },
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Branch order sets priority: an open overlay flag hides every screen below it,
            // including an open collection.
            if (settingsOpen) {
                // A failed settings write is the one message the settings screen shows itself.
                val settingsError = message.takeIf { it.startsWith("Не удалось сохранить настройки") }
                SettingsScreen(settings, viewModel, settingsError, onBack = { settingsOpen = false })
            } else if (chzAuthOpen) {
                ChzAuthScreen(lifecycleOwner, chzAuthViewModel, onBack = { chzAuthOpen = false })
            } else if (checkKmOpen) {
                // While settings is still null, the check screen uses the default zoom and frame
                // values.
                val scanSettings = settings ?: ScanSettings()
                CheckKmScreen(lifecycleOwner, scanSettings.initialZoom, scanSettings.framesEnabled, onBack = { checkKmOpen = false })
            } else if (sessionId == 0L && pdfImport != null) {
                // Opened collections return here: the created ones stay listed until Back.
                PdfImportScreen(pdfImport!!, viewModel::dismissPdfImport, viewModel::savePdfImport, viewModel::openSession)
            } else if (sessionId == 0L) {
                HomeScreen(
                    viewModel = viewModel,
                    chzAuthViewModel = chzAuthViewModel,
                    onOpenSettings = { settingsOpen = true },
                    onOpenChzAuth = { chzAuthOpen = true },
                    onImportPdf = { pdfPickerOpen = true },
                    onCheckKm = { checkKmOpen = true },
                )
                // The picker dialog is composed over Home only while pdfPickerOpen is true, and it
                // clears the flag itself through onClose.
                if (pdfPickerOpen) PdfImportPicker(viewModel) { pdfPickerOpen = false }
            } else if (cameraOpen) {
                // The camera replaces the collection view while open; closing it returns to the
                // same collection because sessionId is unchanged.
                ScannerCamera(lifecycleOwner, viewModel)
            } else {
                // Reached only with a collection open, the camera closed and no overlay flag set.
                CollectionCodesScreen(
                    viewModel = viewModel,
                    onExport = {},
                    onFetchInfo = viewModel::refreshChzInfo,
                    onResetInfo = viewModel::clearChzInformation,
                )
            }
        }
    }
}
