package ru.welronia.markscanner

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.paging.LoadState
import androidx.paging.compose.collectAsLazyPagingItems
import androidx.paging.compose.itemKey
import kotlinx.coroutines.launch
import ru.welronia.markscanner.`ComposableSingletons$CollectionScreenKt` as HomeSpec
import ru.welronia.markscanner.ui.theme.TitaniumButton
import ru.welronia.markscanner.ui.theme.TitaniumCard
import ru.welronia.markscanner.ui.theme.TitaniumColors
import ru.welronia.markscanner.ui.theme.TitaniumSecondaryButton
import ru.welronia.markscanner.ui.theme.TitaniumTextField

/**
 * The open collection: its paged codes with search, filter chips and selection, and the scan,
 * export and online-data buttons. Export and the online-data jobs are the caller's.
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
    val filterState = viewModel.getCodeFilter().collectAsState()
    val filter by filterState
    val selection by viewModel.getSelectedCodes().collectAsState()
    val codes = viewModel.getCodes().collectAsLazyPagingItems()

    var query by rememberSaveable { mutableStateOf(viewModel.getSearchQuery().value) }
    var deleteDialog by rememberSaveable { mutableStateOf(false) }
    var resetDialog by rememberSaveable { mutableStateOf(false) }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    val session = sessions.firstOrNull { it.id == sessionId }
    val selectionMode = selection.isNotEmpty
    val working = busy || chzProgress.running

    val context = LocalContext.current
    var cameraGranted by remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    val cameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        cameraGranted = granted
        if (granted) viewModel.startCamera()
    }

    // A filter that no longer matches anything (after a search or a delete) goes back to all.
    LaunchedEffect(counts, filter) {
        clearFilterIfEmpty(counts.count(filter), viewModel, filterState)
    }

    Column(modifier = Modifier.fillMaxSize()) {
        AnimatedVisibility(visible = working, content = HomeSpec.`getLambda$_951149768$app`())
        TextButton(
            onClick = { viewModel.closeSession() },
            enabled = !busy,
            modifier = Modifier.padding(start = 4.dp, top = 4.dp),
            content = HomeSpec.`getLambda$527629528$app`(),
        )
        Text(
            session?.name.orEmpty(),
            style = MaterialTheme.typography.headlineSmall,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 16.dp),
        )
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
            if (cameraGranted) {
                TitaniumButton(
                    onClick = { viewModel.startCamera() },
                    modifier = Modifier.weight(1f),
                    enabled = !busy,
                    content = HomeSpec.`getLambda$_1326268427$app`(),
                )
            } else {
                TitaniumButton(
                    onClick = { cameraPermission.launch(Manifest.permission.CAMERA) },
                    modifier = Modifier.weight(1f),
                    content = HomeSpec.`getLambda$_1315361507$app`(),
                )
            }
            val exportGlyph = HomeSpec.`getLambda$593328143$app`()
            val exportText = HomeSpec.`getLambda$174569074$app`()
            TitaniumSecondaryButton(onClick = onExport, enabled = !working && (session?.codeCount ?: 0L) > 0L) {
                exportGlyph()
                Spacer(Modifier.width(8.dp))
                exportText()
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            TitaniumSecondaryButton(
                onClick = onFetchInfo,
                modifier = Modifier.weight(1f),
                enabled = !working && (session?.codeCount ?: 0L) > 0L,
                content = HomeSpec.`getLambda$972570275$app`(),
            )
            TitaniumSecondaryButton(
                onClick = { resetDialog = true },
                modifier = Modifier.weight(1f),
                enabled = !working,
                content = HomeSpec.`getLambda$_867237627$app`(),
            )
        }

        TitaniumTextField(
            value = query,
            onValueChange = {
                query = it
                viewModel.search(it)
                scope.launch { scrollCodeListToTop(listState) }
            },
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            placeholder = HomeSpec.`getLambda$1895041707$app`(),
            trailingIcon = HomeSpec.`getLambda$_310600660$app`(),
            singleLine = true,
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            CollectionCodeFilter.entries.forEach { item ->
                val count = if (item == CollectionCodeFilter.ALL) matchingCount else counts.count(item)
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
                        content = HomeSpec.`getLambda$2020985878$app`(),
                    )
                    TextButton(onClick = { viewModel.selectAllCodes() }, enabled = !busy) {
                        Text("Выбрать все")
                    }
                    TextButton(
                        onClick = { viewModel.copySelectedCodes() },
                        enabled = !busy,
                        content = HomeSpec.`getLambda$_1823032490$app`(),
                    )
                    IconButton(
                        onClick = { deleteDialog = true },
                        enabled = !busy,
                        modifier = Modifier.semantics { contentDescription = "Удалить выбранные" },
                        content = HomeSpec.`getLambda$_123040440$app`(),
                    )
                }
            }
        }

        if (codes.itemCount == 0 && codes.loadState.refresh !is LoadState.Loading) {
            Box(
                modifier = Modifier.fillMaxWidth().weight(1f).padding(16.dp),
                contentAlignment = Alignment.Center,
            ) {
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
                items(count = codes.itemCount, key = codes.itemKey { it.code.id }) { index ->
                    val row = codes[index]
                    if (row == null) {
                        // A placeholder while its page loads.
                        Spacer(Modifier.fillMaxWidth().height(72.dp))
                    } else {
                        CollectionCodeCard(
                            row = row,
                            enabled = !busy,
                            selectionMode = selectionMode,
                            selected = row.code in selection,
                            onClick = { if (selectionMode) viewModel.toggleCodeSelection(row.code) },
                            onLongClick = { viewModel.toggleCodeSelection(row.code) },
                            onDelete = { viewModel.delete(row.code) },
                        )
                    }
                }
            }
        }
    }

    if (deleteDialog) {
        AlertDialog(
            onDismissRequest = { deleteDialog = false },
            title = HomeSpec.`getLambda$_1726785469$app`(),
            text = { Text("Выбрано кодов: ${selection.size}. Их можно будет отсканировать заново.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.deleteSelectedCodes()
                        deleteDialog = false
                    },
                    enabled = !busy && selection.isNotEmpty,
                    content = HomeSpec.`getLambda$1403487076$app`(),
                )
            },
            dismissButton = {
                TextButton(onClick = { deleteDialog = false }, content = HomeSpec.`getLambda$1621998184$app`())
            },
        )
    }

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
                    content = HomeSpec.`getLambda$989377363$app`(),
                )
            },
            dismissButton = {
                TextButton(onClick = { resetDialog = false }, content = HomeSpec.`getLambda$528430635$app`())
            },
        )
    }
}

/**
 * One code: its number, its text and, when the code has online data, the summary of it. A long
 * press selects it; while selecting, a tap toggles it. The menu deletes the code.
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
    var menu by remember { mutableStateOf(false) }
    TitaniumCard(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .combinedClickable(enabled = enabled, onClick = onClick, onLongClick = onLongClick),
        colors = CardDefaults.cardColors(
            containerColor = if (selected) TitaniumColors.Selection else TitaniumColors.Surface,
        ),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 12.dp, top = 8.dp, bottom = 8.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (selectionMode) {
                Checkbox(checked = selected, onCheckedChange = null, enabled = enabled)
                Spacer(Modifier.width(12.dp))
            }
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    "№ ${row.codeNumber}",
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    codeText(row.code),
                    style = MaterialTheme.typography.bodyMedium,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                )
                row.chz?.let { ChzCodeSummary(it) }
            }
            if (!selectionMode) {
                Box {
                    IconButton(
                        onClick = { menu = true },
                        enabled = enabled,
                        modifier = Modifier.semantics { contentDescription = "Действия с кодом" },
                        content = HomeSpec.`getLambda$_392236777$app`(),
                    )
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                        DropdownMenuItem(
                            text = HomeSpec.`getLambda$_1810246165$app`(),
                            onClick = {
                                menu = false
                                onDelete()
                            },
                            leadingIcon = HomeSpec.`getLambda$_1958160424$app`(),
                        )
                    }
                }
            }
        }
    }
}

/** The code as text, the way copying takes it (raw bytes, raw value, export bytes), without GS. */
private fun codeText(code: ScannedCode): String =
    (
        code.rawBytes?.strictUtf8()
            ?: code.rawValue
            ?: code.exportBytes.strictUtf8()
            ?: String(code.exportBytes, Charsets.UTF_8)
        ).replace("\u001D", "")
