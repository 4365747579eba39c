/*
 * Shows one open collection from a ScannerViewModel. The screen collects the view model's flows
 * (session id and list, busy flag, update progress, filter counts, selection, paged codes) and
 * turns taps back into view model calls such as search, setCodeFilter, toggleCodeSelection, delete
 * and export. Local saveable state only drives the dialogs and the export choices. The selection
 * lives in the view model, and a non-empty selection switches the header and cards into selection
 * mode. Export either launches a CreateDocument picker and passes the returned uri, or calls
 * export with no uri and later sends the shareFile the view model publishes.
 */
package ru.welronia.markscanner

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.paging.LoadState
import androidx.paging.compose.collectAsLazyPagingItems
import androidx.paging.compose.itemKey
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import ru.welronia.markscanner.ui.theme.TitaniumButton
import ru.welronia.markscanner.ui.theme.TitaniumSecondaryButton
import ru.welronia.markscanner.ui.theme.TitaniumTextField

/**
 * The open collection: its paged codes with search, filter chips and selection, and the scan,
 * export and online-data buttons. The online-data jobs are the caller's; export (to a chosen
 * document or shared) and a code's details run here, so onExport is not called.
 */
@Composable
fun CollectionCodesScreen(
    viewModel: ScannerViewModel,
    onExport: () -> Unit,
    onFetchInfo: () -> Unit,
    onResetInfo: () -> Unit,
) {
    val sessionId by viewModel.getSessionId().collectAsState()
    val sessions by viewModel.getSessions().collectAsState()
    val busy by viewModel.getBusy().collectAsState()
    val chzProgress by viewModel.getChzProgress().collectAsState()
    val counts by viewModel.getFilterCounts().collectAsState()
    val matchingCount by viewModel.getMatchingCount().collectAsState()
    // Kept as a State as well as its delegated value, because clearFilterIfEmpty below takes the
    // State object itself.
    val filterState = viewModel.getCodeFilter().collectAsState()
    val filter by filterState
    val selection by viewModel.getSelectedCodes().collectAsState()
    // Loads page by page; an index whose page has not loaded reads as null, and the list shows
    // that as a placeholder.
    val codes = viewModel.getCodes().collectAsLazyPagingItems()

    // Seeded from the view model's current query, so a returning screen shows the search in force;
    // later edits update this copy and the view model together.
    var query by rememberSaveable { mutableStateOf(viewModel.getSearchQuery().value) }
    var deleteDialog by rememberSaveable { mutableStateOf(false) }
    var resetDialog by rememberSaveable { mutableStateOf(false) }
    // null: no export dialog; false: export to a chosen document; true: share the file.
    var exportShare by rememberSaveable { mutableStateOf<Boolean?>(null) }
    // Kept between dialogs, so the format chosen last is preselected the next time.
    var exportFormat by rememberSaveable { mutableStateOf(ExportFormat.XLSX) }
    // Set from selectionMode when an export button opens the dialog; the dialog's scope choices
    // may then change it.
    var exportSelected by rememberSaveable { mutableStateOf(false) }
    // Plain remember, so an open details dialog closes on recreation.
    var details by remember { mutableStateOf<CollectionCodeRow?>(null) }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // null while the session list does not yet hold the open id, or after it is gone; the header
    // then shows an empty name and 0 codes, and the export dialog stays closed.
    val session = sessions.firstOrNull { it.id == sessionId }
    val selectionMode = selection.isNotEmpty
    // busy gates local edits such as scanning, selection and delete; working also covers a running
    // online update and gates export, fetching and resetting data.
    val working = busy || chzProgress.running

    val context = LocalContext.current
    // Read once at first composition and afterwards changed only by the launcher answer below.
    var cameraGranted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        cameraGranted = granted
        // A grant from the permission button goes straight on to scanning, with no second tap.
        if (granted) viewModel.startCamera()
    }

    // null exports the whole collection; otherwise only the selected codes are exported.
    val exportSelection = if (exportSelected) selection else null
    // Remembered per format, so the document picker is offered the MIME type of the format chosen
    // in the dialog; changing the format builds a new contract for the launcher.
    val createDocumentContract = remember(exportFormat) { ActivityResultContracts.CreateDocument(exportFormat.mimeType) }
    // Cancelling the picker gives a null uri, and nothing is exported.
    val createDocument = rememberLauncherForActivityResult(createDocumentContract) { uri ->
        if (uri != null && session != null) viewModel.export(session, exportFormat, uri, exportSelection)
    }
    // A file made without a destination is shared with a send intent through the FileProvider.
    val shareFile by viewModel.getShareFile().collectAsState()
    // Keyed on the file, so each new file value starts one send; a null value returns at once.
    LaunchedEffect(shareFile) {
        val file = shareFile ?: return@LaunchedEffect
        val send = Intent(Intent.ACTION_SEND)
            .setType(file.mimeType)
            .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file.file))
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // The chooser lets the user pick the receiving app; FLAG_GRANT_READ_URI_PERMISSION lets
        // that app read the content uri from the FileProvider.
        context.startActivity(Intent.createChooser(send, "Отправить файл"))
        viewModel.shareConsumed()
    }

    // A filter that no longer matches anything (after a search or a delete) goes back to all.
    LaunchedEffect(counts, filter) {
        // Both keys matter: new counts after a delete and a newly chosen filter are each checked
        // against the count for the filter in force.
        clearFilterIfEmpty(counts.count(filter), viewModel, filterState)
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // The progress bar shows for the view model's own work and for a running online update
        // alike.
        AnimatedVisibility(visible = working, content = CollectionScreenParts.getBusyProgressIndicator())
        // Disabled only while busy, so the session is not closed in the middle of the view model's
        // work; a running online update alone does not block it.
        TextButton(
            onClick = { viewModel.closeSession() },
            enabled = !busy,
            modifier = Modifier.padding(start = 4.dp, top = 4.dp),
            content = CollectionScreenParts.getBackToSessionsLabel(),
        )
        Text(
            session?.name.orEmpty(),
            style = MaterialTheme.typography.headlineSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
        // codeCount comes from the session record, so it counts the whole collection regardless of
        // search or filter.
        Text(
            "КМ: ${session?.codeCount ?: 0L}",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 16.dp),
        )

        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Without permission, the same slot asks for it, and the launcher callback then starts
            // the camera.
            if (cameraGranted) {
                TitaniumButton(
                    onClick = { viewModel.startCamera() },
                    modifier = Modifier.weight(1f),
                    enabled = !busy,
                    content = CollectionScreenParts.getScanLabel(),
                )
            } else {
                TitaniumButton(
                    onClick = { cameraPermission.launch(Manifest.permission.CAMERA) },
                    modifier = Modifier.weight(1f),
                    content = CollectionScreenParts.getAllowCameraLabel(),
                )
            }
            val exportGlyph = CollectionScreenParts.getExportGlyph()
            val exportText = CollectionScreenParts.getExportLabel()
            // Both export buttons only record whether a selection exists and open the dialog;
            // nothing is exported before its confirm button. Both are enabled only when the
            // collection has codes and no work is running.
            TitaniumSecondaryButton(
                onClick = {
                    exportSelected = selectionMode
                    exportShare = false
                },
                enabled = !working && (session?.codeCount ?: 0L) > 0L,
            ) {
                exportGlyph()
                Spacer(Modifier.width(8.dp))
                exportText()
            }
            // Works like the export button but marks the dialog as sharing, which skips the
            // document picker.
            IconButton(
                onClick = {
                    exportSelected = selectionMode
                    exportShare = true
                },
                enabled = !working && (session?.codeCount ?: 0L) > 0L,
                modifier = Modifier.semantics { contentDescription = "Отправить" },
                content = CollectionScreenParts.getShareGlyph(),
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            TitaniumSecondaryButton(
                onClick = onFetchInfo,
                modifier = Modifier.weight(1f),
                enabled = !working && (session?.codeCount ?: 0L) > 0L,
                content = CollectionScreenParts.getFetchInfoLabel(),
            )
            // Only opens a confirmation, and onResetInfo runs from that dialog's confirm button;
            // unlike fetching, it stays enabled for an empty collection.
            TitaniumSecondaryButton(
                onClick = { resetDialog = true },
                modifier = Modifier.weight(1f),
                enabled = !working,
                content = CollectionScreenParts.getResetInfoLabel(),
            )
        }

        // Each edit also scrolls to the top, so the first of the new results is in view.
        TitaniumTextField(
            value = query,
            onValueChange = {
                query = it
                viewModel.search(it)
                scope.launch { scrollCodeListToTop(listState) }
            },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            placeholder = CollectionScreenParts.getSearchPlaceholder(),
            trailingIcon = CollectionScreenParts.getSearchGlyph(),
            singleLine = true,
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // ALL shows matchingCount, while every other chip shows counts.count for itself.
            CollectionCodeFilter.entries.forEach { item ->
                val count = if (item == CollectionCodeFilter.ALL) matchingCount else counts.count(item)
                // A chip with zero codes is disabled, except ALL and the chip already chosen; the
                // user can never pick an empty filter but can still see and leave the current one.
                FilterChip(
                    selected = item == filter,
                    onClick = {
                        viewModel.setCodeFilter(item)
                        scope.launch { scrollCodeListToTop(listState) }
                    },
                    label = { Text("${item.title} · $count") },
                    enabled = item == filter || item == CollectionCodeFilter.ALL || count > 0L,
                )
            }
        }

        // Shown only while at least one code is selected; the selection is held by the view model,
        // so it outlives scrolling and paging.
        if (selectionMode) {
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                Text("Выбрано: ${selection.size}", style = MaterialTheme.typography.titleSmall)
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    TextButton(
                        onClick = { viewModel.clearCodeSelection() },
                        enabled = !busy,
                        content = CollectionScreenParts.getClearSelectionLabel(),
                    )
                    TextButton(onClick = { viewModel.selectAllCodes() }, enabled = !busy) {
                        Text("Выбрать все")
                    }
                    TextButton(
                        onClick = { viewModel.copySelectedCodes() },
                        enabled = !busy,
                        content = CollectionScreenParts.getCopySelectionLabel(),
                    )
                    IconButton(
                        onClick = { deleteDialog = true },
                        enabled = !busy,
                        modifier = Modifier.semantics { contentDescription = "Удалить выбранные" },
                        content = CollectionScreenParts.getSelectionDeleteGlyph(),
                    )
                }
            }
        }

        // Zero items while the refresh is loading shows the empty list rather than the message, so
        // "no codes" does not flash before the first page arrives.
        if (codes.itemCount == 0 && codes.loadState.refresh !is LoadState.Loading) {
            Box(
                modifier = Modifier.fillMaxWidth().weight(1f).padding(16.dp),
                contentAlignment = Alignment.Center,
            ) {
                // The message tells an empty collection apart from a search or filter that found
                // nothing.
                Text(
                    if (query.isBlank() && filter == CollectionCodeFilter.ALL) "Кодов пока нет" else "Ничего не найдено",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            LazyColumn(
                state = listState,
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Keyed by the stored code id, so after a delete or a filter change each card's
                // state stays with its code rather than its position.
                items(count = codes.itemCount, key = codes.itemKey { it.code.id }) { index ->
                    val row = codes[index]
                    if (row == null) {
                        // A placeholder while its page loads.
                        Spacer(Modifier.fillMaxWidth().height(72.dp))
                    } else {
                        // A tap toggles while selecting and opens the details otherwise; a long
                        // press always toggles, which is how selection mode starts.
                        CollectionCodeCard(
                            row = row,
                            enabled = !busy,
                            selectionMode = selectionMode,
                            selected = row.code in selection,
                            onClick = { if (selectionMode) viewModel.toggleCodeSelection(row.code) else details = row },
                            onLongClick = { viewModel.toggleCodeSelection(row.code) },
                            onDelete = { viewModel.delete(row.code) },
                        )
                    }
                }
            }
        }
    }

    // The count shown and the confirm's enabled state read the live selection, so they follow
    // changes made while the dialog is open.
    if (deleteDialog) {
        AlertDialog(
            onDismissRequest = { deleteDialog = false },
            title = CollectionScreenParts.getDeleteCodesTitle(),
            text = { Text("Выбрано кодов: ${selection.size}. Их можно будет отсканировать заново.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.deleteSelectedCodes()
                        deleteDialog = false
                    },
                    enabled = !busy && selection.isNotEmpty,
                    content = CollectionScreenParts.getDeleteCodesConfirmLabel(),
                )
            },
            dismissButton = {
                TextButton(onClick = { deleteDialog = false }, content = CollectionScreenParts.getDeleteCodesCancelLabel())
            },
        )
    }

    val share = exportShare
    // Needs the session for the file name and the total count; with a null session the dialog
    // stays closed even though exportShare is set.
    if (share != null && session != null) {
        AlertDialog(
            onDismissRequest = { exportShare = null },
            title = CollectionScreenParts.getExportLabel(),
            text = {
                Column {
                    ExportFormat.entries.forEach { item ->
                        ExportChoice(if (item == ExportFormat.XLSX) "Excel (XLSX)" else "Текст (TXT)", item == exportFormat) {
                            exportFormat = item
                        }
                    }
                    // The two scope options set exportSelected, which exportSelection above reads
                    // at the next composition.
                    ExportChoice("Вся сборка: ${session.codeCount}", !exportSelected) { exportSelected = false }
                    ExportChoice("Выбранные: ${selection.size}", exportSelected) { exportSelected = true }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        exportShare = null
                        // An empty selection goes straight to the view model, which refuses it, so
                        // no empty document is created.
                        if (share || exportSelection?.isEmpty == true) {
                            // A null uri is the without-destination case, whose file the shareFile
                            // effect above sends on.
                            viewModel.export(session, exportFormat, null, exportSelection)
                        } else {
                            // Launches the picker with a name suggested by exportFileName; the
                            // export itself starts in the launcher callback once a uri comes back.
                            createDocument.launch(exportFileName(session.name, exportFormat))
                        }
                    },
                    enabled = !working,
                ) {
                    Text(if (share) "Отправить" else "Сохранить")
                }
            },
            dismissButton = {
                TextButton(onClick = { exportShare = null }, content = CollectionScreenParts.getExportCancelLabel())
            },
        )
    }

    // Shown whenever a row is held; dismissing clears details, which removes the dialog.
    details?.let { row -> CodeDetailsDialog(viewModel, row, onDismiss = { details = null }) }

    // The confirm is disabled while any work runs, matching the button that opened this dialog.
    if (resetDialog) {
        AlertDialog(
            onDismissRequest = { resetDialog = false },
            title = { Text("Сбросить сведения?") },
            text = { Text("Полученные сведения о кодах этой сборки будут удалены. Коды останутся.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        onResetInfo()
                        resetDialog = false
                    },
                    enabled = !working,
                    content = CollectionScreenParts.getResetInfoConfirmLabel(),
                )
            },
            dismissButton = {
                TextButton(onClick = { resetDialog = false }, content = CollectionScreenParts.getResetInfoCancelLabel())
            },
        )
    }
}

/**
 * One code: its number, its text and, when the code has online data, the summary of it. A long
 * press selects it; while selecting, a tap toggles it, otherwise it opens the details. The menu
 * deletes the code.
 */
@Composable
private fun CollectionCodeCard(
    row: CollectionCodeRow,
    enabled: Boolean,
    selectionMode: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onDelete: () -> Unit,
) {
    // Menu state belongs to each card and resets when the card leaves composition.
    var menu by remember { mutableStateOf(false) }
    SelectableCard(enabled, selected, onClick, onLongClick, verticalPadding = 8.dp) {
        if (selectionMode) {
            // onCheckedChange is null, so the checkbox only shows the state and taps go to the
            // card's own click.
            Checkbox(checked = selected, onCheckedChange = null, enabled = enabled)
            Spacer(Modifier.width(12.dp))
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(
                "№ ${row.codeNumber}",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Shows the code without group separators, cut to three lines; the full form is in the
            // details.
            Text(
                codeText(row.code),
                style = MaterialTheme.typography.bodyMedium,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            row.chz?.let { ChzCodeSummary(it) }
        }
        // The per-code menu is hidden while selecting, when deletion goes through the selection
        // bar instead.
        if (!selectionMode) {
            Box {
                IconButton(
                    onClick = { menu = true },
                    enabled = enabled,
                    modifier = Modifier.semantics { contentDescription = "Действия с кодом" },
                    content = CollectionScreenParts.getCodeMenuGlyph(),
                )
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    DropdownMenuItem(
                        text = CollectionScreenParts.getDeleteCodeMenuLabel(),
                        onClick = {
                            menu = false
                            onDelete()
                        },
                        leadingIcon = CollectionScreenParts.getDeleteCodeMenuGlyph(),
                    )
                }
            }
        }
    }
}

/**
 * One radio row: the whole row is selectable and the RadioButton has no click of its own, so a tap
 * anywhere on the row picks the option.
 */
@Composable
private fun ExportChoice(label: String, selected: Boolean, onSelect: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().selectable(selected = selected, onClick = onSelect),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = null)
        Spacer(Modifier.width(8.dp))
        Text(label)
    }
}

/**
 * One code's details: its stored online data (a code without any shows "not received"), the full
 * code with its copy button, and copying all the details as text.
 */
@Composable
private fun CodeDetailsDialog(viewModel: ScannerViewModel, row: CollectionCodeRow, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("№ ${row.codeNumber}") },
        // The data is collected inside the dialog's own composition, which shows it.
        text = { CodeDetailsContent(viewModel, row) },
        confirmButton = { TextButton(onClick = onDismiss, content = CollectionScreenParts.getCodeDetailsCloseLabel()) },
    )
}

@Composable
private fun CodeDetailsContent(viewModel: ScannerViewModel, row: CollectionCodeRow) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Starts with an empty ChzCodeInfo for the id, and a null from the flow is mapped to one too,
    // so the content always has an object; keyed on the id, collection restarts for a different
    // code.
    val info by produceState(ChzCodeInfo(row.code.id), row.code.id) {
        viewModel.codeInformation(row.code.id).map { it ?: ChzCodeInfo(row.code.id) }.collect(ChzStateCollector(this))
    }
    // Remembered per code, so the text conversion runs once per code and not on every
    // recomposition.
    val fullCode = remember(row.code) { fullCodeText(row.code) }
    val copyStatus = remember { mutableStateOf<String?>(null) }
    // Set before the copy coroutine starts and passed to copyCodeDetails with copyStatus; the
    // button stays disabled for as long as this state is true.
    val copyInProgress = remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(codeText(row.code), style = MaterialTheme.typography.bodyMedium)
        // The same rule as the copied text's "not received" line.
        if (info.infoSource != "SERVICE" && info.errorCode == null && info.errorMessage == null && info.lastSuccessAt == null) {
            Text("Сведения ЧЗ не получены.", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // info is captured at the tap, so the copy uses the details as they are shown at that
        // moment.
        TextButton(
            onClick = {
                copyInProgress.value = true
                scope.launch { copyCodeDetails(context, row.code, fullCode, info, copyStatus, copyInProgress) }
            },
            enabled = !copyInProgress.value,
        ) {
            Text("Скопировать сведения")
        }
        copyStatus.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        // gtinForDisplay gets the full code with its separators, not the stripped text shown
        // above.
        ChzCodeDetails(info, fullCode, gtinForDisplay(fullCode))
    }
}

/** The code as text, the way copying takes it (raw bytes, raw value, export bytes), without GS. */
private fun codeText(code: ScannedCode): String = fullCodeText(code).replace("\u001D", "")

/** The code as text with its group separators. */
private fun fullCodeText(code: ScannedCode): String =
    code.rawBytes?.strictUtf8()
        ?: code.rawValue
        ?: code.exportBytes.strictUtf8()
        ?: String(code.exportBytes, Charsets.UTF_8)
