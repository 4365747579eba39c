/*
 * Builds the home screen: the collection list with its statistics, the registry token status, and
 * the dialogs for creating, renaming, deleting, merging and batch-deleting collections. Data comes
 * from the two view models as collected flows, and every action goes back to them as a call.
 * Dialog flags, typed names and the multi-selection live in rememberSaveable state in HomeScreen
 * and are handed down as MutableState objects, so the cards, the item content and the helpers
 * change the same values the dialogs read. The card frame, the selection toggle, the rename close,
 * the sort order and the hand-drawn glyphs are separate functions that HomeScreen and the list
 * items share.
 */
package ru.welronia.markscanner

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.format.DateTimeFormatter
import ru.welronia.markscanner.ui.theme.TitaniumButton
import ru.welronia.markscanner.ui.theme.TitaniumCard
import ru.welronia.markscanner.ui.theme.TitaniumColors
import ru.welronia.markscanner.ui.theme.TitaniumSecondaryButton
import ru.welronia.markscanner.ui.theme.TitaniumTextField

/**
 * Home: statistics, the registry token status, the list of collections and their jobs (create,
 * open, rename, delete, select, merge). The texts and glyphs come from [CollectionScreenParts].
 */
@Composable
fun HomeScreen(
    viewModel: ScannerViewModel,
    chzAuthViewModel: ChzAuthViewModel,
    onOpenSettings: () -> Unit,
    onOpenChzAuth: () -> Unit,
    onImportPdf: () -> Unit,
    onCheckKm: () -> Unit = {},
) {
    val sessions by viewModel.getSessions().collectAsState()
    val statistics by viewModel.getHomeStatistics().collectAsState()
    // The State object is kept as well as its delegated value because it is passed on to the item
    // content, and toggleSessionSelection reads busy.value when a click happens rather than using
    // a value captured at composition.
    val busyState = viewModel.getBusy().collectAsState()
    val busy by busyState
    val chzAuth by chzAuthViewModel.state.collectAsState()
    // Parsed again only when expireDate changes. runCatching turns a date that fails to parse into
    // null, the same as no date, and the status line then never counts the token as expired.
    val chzExpireAt = remember(chzAuth.expireDate) {
        chzAuth.expireDate?.let { runCatching { chzExpireInstant(it) }.getOrNull() }
    }
    // Ticks until the token expires, so the status turns to expired on time.
    val now by produceState(Instant.now(), chzExpireAt) { clockLoop(chzExpireAt, this) }

    // The selection is stored as a LongArray, which rememberSaveable can keep across recreation.
    // Every change assigns a new array, and because arrays compare by reference each assignment
    // counts as a state change and triggers recomposition.
    val selectSessions = rememberSaveable { mutableStateOf(false) }
    val selectedSessions = rememberSaveable { mutableStateOf(LongArray(0)) }
    val renamedTitle = rememberSaveable { mutableStateOf("") }
    val homeRenameId = rememberSaveable { mutableStateOf<Long?>(null) }
    val renameDialog = rememberSaveable { mutableStateOf(false) }
    val homeDeleteId = rememberSaveable { mutableStateOf<Long?>(null) }
    // The create, merge and batch-delete flags and the typed names use delegated properties
    // because only this function reads and writes them; the rename and delete states stay as
    // MutableState objects so they can be passed to other functions.
    var createDialog by rememberSaveable { mutableStateOf(false) }
    var newName by rememberSaveable { mutableStateOf("") }
    var mergeDialog by rememberSaveable { mutableStateOf(false) }
    var mergeName by rememberSaveable { mutableStateOf("") }
    var batchDeleteDialog by rememberSaveable { mutableStateOf(false) }
    var sort by rememberSaveable { mutableStateOf(HomeCollectionSort.NEWEST) }
    // Plain remember, unlike the sort itself: after the activity is recreated the chosen order is
    // kept but the menu comes back closed.
    var sortMenu by remember { mutableStateOf(false) }
    // A sorted copy, rebuilt only when the session list or the order changes. The list items index
    // into this copy, not into sessions.
    val sortedSessions = remember(sessions, sort) { sessions.sortedWith(homeSortComparator(sort)) }
    val dateFormat = remember { DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm") }
    // Remembered on the two rename states and used as the dismiss action both for the dialog and
    // for its cancel button.
    val closeRenameAction = remember(renameDialog, homeRenameId) { CloseRenameAction(renameDialog, homeRenameId) }

    // Selected ids of collections that are gone (deleted, merged) are dropped; an empty selection
    // leaves selection mode.
    LaunchedEffect(sessions) {
        // Runs each time a new session list arrives. The ids go into a set so each membership
        // check is a hash lookup.
        val ids = sessions.map { it.id }.toSet()
        val kept = selectedSessions.value.filter { it in ids }.toLongArray()
        // The state is written only when something was dropped, which avoids a needless
        // recomposition. Example: the selection is [3, 7] and the sessions are now ids {3, 5};
        // kept is [3], the sizes differ, so [3] is stored and selection mode stays on.
        if (kept.size != selectedSessions.value.size) selectedSessions.value = kept
        // Also runs on the first launch, when the selection is empty, so selection mode starts
        // off.
        if (kept.isEmpty()) selectSessions.value = false
    }

    // Rebuilt on every recomposition. It gets the current array and the state holding it, so the
    // items see the same selection that the header counts.
    val itemContent = SessionItemContent(
        sortedSessions, dateFormat, selectedSessions.value, selectSessions, busyState, selectedSessions,
        viewModel, renamedTitle, homeRenameId, renameDialog, homeDeleteId,
    )

    Column(modifier = Modifier.fillMaxSize()) {
        // A progress bar is shown while the view model is busy; the rest of the screen stays
        // visible under it.
        AnimatedVisibility(visible = busy, content = CollectionScreenParts.getBusyProgressIndicator())
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Сборки", style = MaterialTheme.typography.headlineSmall, modifier = Modifier.weight(1f))
            // Disabled while busy, like the other actions that start work.
            TextButton(onClick = onCheckKm, enabled = !busy) {
                CheckKmGlyph("check")
                Text("Проверка КМ", modifier = Modifier.padding(start = 6.dp))
            }
            // The icon draws no description of its own, so the description on this button is the
            // only one that is read out.
            IconButton(
                onClick = onOpenSettings,
                modifier = Modifier.semantics { contentDescription = "Настройки" },
                content = CollectionScreenParts.getSettingsGlyph(),
            )
        }
        // The sort button stands under the header's other actions, beside the statistics it orders.
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Totals come from the view model's statistics flow, not from counting the loaded
            // list.
            Text(
                "Сборок: ${statistics.sessionCount} · КМ: ${statistics.codeCount}",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.weight(1f),
            )
            Box {
                TextButton(
                    onClick = { sortMenu = true },
                    modifier = Modifier.semantics { contentDescription = "Сортировка" },
                    content = CollectionScreenParts.getSortGlyph(),
                )
                // The chosen order is marked in bold, as the camera's zoom menu marks its level.
                DropdownMenu(expanded = sortMenu, onDismissRequest = { sortMenu = false }) {
                    // Options are listed in the enum's declaration order; only the chosen one is
                    // drawn in semibold.
                    HomeCollectionSort.entries.forEach { option ->
                        DropdownMenuItem(
                            text = {
                                Text(option.label, fontWeight = if (option == sort) FontWeight.SemiBold else FontWeight.Normal)
                            },
                            onClick = {
                                sort = option
                                sortMenu = false
                            },
                        )
                    }
                }
            }
        }
        // The token status opens the registry sign-in.
        if (!chzAuth.loading) {
            // Hidden while the auth state is loading, so no status is shown before it is known.
            TextButton(onClick = onOpenChzAuth, modifier = Modifier.padding(horizontal = 4.dp)) {
                // The token counts as expired once now is not before the expiry, so a time exactly
                // equal to it is already expired. With no parsed expiry the flag is false. now is
                // updated by the produceState above, so the text changes without user input.
                Text(chzAuthStatusText(chzAuth, chzExpireAt?.let { !now.isBefore(it) } ?: false))
            }
        }

        // Selection mode swaps the create and import row for a counter and the selection actions.
        if (selectSessions.value) {
            val count = selectedSessions.value.size
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                Text("Выбрано: $count", style = MaterialTheme.typography.titleSmall)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Clears the selection and leaves selection mode in one click.
                    TextButton(
                        onClick = {
                            selectedSessions.value = LongArray(0)
                            selectSessions.value = false
                        },
                        content = CollectionScreenParts.getClearSelectionLabel(),
                    )
                    // Merging needs at least two collections. The name is cleared each time the
                    // dialog opens, so its confirm button stays disabled until a new name is
                    // typed.
                    TextButton(
                        onClick = {
                            mergeName = ""
                            mergeDialog = true
                        },
                        enabled = !busy && count >= 2,
                        content = CollectionScreenParts.getMergeLabel(),
                    )
                    // Batch delete needs at least one selected collection.
                    TextButton(
                        onClick = { batchDeleteDialog = true },
                        enabled = !busy && count > 0,
                        content = CollectionScreenParts.getBatchDeleteLabel(),
                    )
                }
            }
        } else {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The name field is cleared before the dialog opens, so a name left from an
                // earlier dialog is not shown again.
                TitaniumButton(
                    onClick = {
                        newName = ""
                        createDialog = true
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !busy,
                    content = CollectionScreenParts.getNewSessionLabel(),
                )
                // The label content is fetched here and called inside the button's trailing
                // lambda.
                val importPdfText = CollectionScreenParts.getImportPdfLabel()
                TitaniumSecondaryButton(onClick = onImportPdf, enabled = !busy) { importPdfText() }
            }
        }

        // The empty check uses sessions; the sorted copy always has the same size.
        if (sessions.isEmpty()) {
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f).padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center,
            ) {
                // getCollectionGlyph returns a composable function, and the second pair of
                // parentheses calls it.
                CollectionScreenParts.getCollectionGlyph()()
                Text(
                    "Сборок пока нет",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Items are keyed by session id, so an item's state stays with its collection when
                // the order changes. LazyColumn needs the keys to be unique, which means the ids
                // in the list must not repeat.
                items(sortedSessions.size, key = { sortedSessions[it].id }) { index -> itemContent(this, index) }
            }
        }

        // A second entry to settings at the bottom, calling the same callback as the header icon.
        TextButton(
            onClick = onOpenSettings,
            modifier = Modifier.align(Alignment.CenterHorizontally),
            content = CollectionScreenParts.getAppSettingsLabel(),
        )
    }

    // Confirm needs a name that is not blank and an idle view model. The name is passed exactly as
    // typed.
    if (createDialog) {
        AlertDialog(
            onDismissRequest = { createDialog = false },
            title = CollectionScreenParts.getCreateSessionTitle(),
            text = {
                TitaniumTextField(
                    value = newName,
                    onValueChange = { newName = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = CollectionScreenParts.getCreateSessionNameLabel(),
                    placeholder = CollectionScreenParts.getCreateSessionNamePlaceholder(),
                    supportingText = CollectionScreenParts.getCreateSessionSupportingText(),
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.createSession(newName)
                        createDialog = false
                    },
                    enabled = !busy && newName.isNotBlank(),
                    content = CollectionScreenParts.getCreateSessionConfirmLabel(),
                )
            },
            dismissButton = {
                TextButton(onClick = { createDialog = false }, content = CollectionScreenParts.getCreateSessionCancelLabel())
            },
        )
    }

    // If no rename id is set, confirm only closes the dialog; closeRename clears the id after the
    // call that uses it.
    if (renameDialog.value) {
        AlertDialog(
            onDismissRequest = closeRenameAction,
            title = CollectionScreenParts.getRenameTitle(),
            text = {
                TitaniumTextField(
                    value = renamedTitle.value,
                    onValueChange = { renamedTitle.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = CollectionScreenParts.getRenameNameLabel(),
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        homeRenameId.value?.let { viewModel.renameSession(it, renamedTitle.value) }
                        closeRename(renameDialog, homeRenameId)
                    },
                    enabled = !busy && renamedTitle.value.isNotBlank(),
                    content = CollectionScreenParts.getRenameSaveLabel(),
                )
            },
            dismissButton = {
                TextButton(onClick = closeRenameAction, content = CollectionScreenParts.getRenameCancelLabel())
            },
        )
    }

    // Read once into a local val so the confirm lambda deletes the id that this dialog was opened
    // for.
    val deleteId = homeDeleteId.value
    if (deleteId != null) {
        // If the session has already left the list, the name is empty but the dialog is still
        // shown.
        val deleteName = sessions.firstOrNull { it.id == deleteId }?.name.orEmpty()
        AlertDialog(
            onDismissRequest = { homeDeleteId.value = null },
            title = CollectionScreenParts.getDeleteSessionTitle(),
            text = { Text("«$deleteName» и все её коды будут удалены.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.deleteSession(deleteId)
                        homeDeleteId.value = null
                    },
                    enabled = !busy,
                    content = CollectionScreenParts.getDeleteSessionConfirmLabel(),
                )
            },
            dismissButton = {
                TextButton(onClick = { homeDeleteId.value = null }, content = CollectionScreenParts.getDeleteSessionCancelLabel())
            },
        )
    }

    // On confirm, the selection is sent with the typed name. It is cleared and selection mode ends
    // at once, without waiting for the view model to finish.
    if (mergeDialog) {
        AlertDialog(
            onDismissRequest = { mergeDialog = false },
            title = CollectionScreenParts.getMergeTitle(),
            text = {
                TitaniumTextField(
                    value = mergeName,
                    onValueChange = { mergeName = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = CollectionScreenParts.getMergeNameLabel(),
                    singleLine = true,
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        viewModel.updateSelectedSessions(selectedSessions.value.toList(), mergeName)
                        mergeDialog = false
                        selectedSessions.value = LongArray(0)
                        selectSessions.value = false
                    },
                    enabled = !busy && mergeName.isNotBlank() && selectedSessions.value.size >= 2,
                    content = CollectionScreenParts.getMergeLabel(),
                )
            },
            dismissButton = {
                TextButton(onClick = { mergeDialog = false }, content = CollectionScreenParts.getMergeCancelLabel())
            },
        )
    }

    // The same view-model call as the merge, but without a name. As with the merge, the selection
    // is cleared straight after the call.
    if (batchDeleteDialog) {
        AlertDialog(
            onDismissRequest = { batchDeleteDialog = false },
            title = { Text("Удалить выбранные сборки?") },
            text = { Text("Выбрано сборок: ${selectedSessions.value.size}. Их коды тоже будут удалены.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        // Without a name the selected collections are deleted.
                        viewModel.updateSelectedSessions(selectedSessions.value.toList())
                        batchDeleteDialog = false
                        selectedSessions.value = LongArray(0)
                        selectSessions.value = false
                    },
                    enabled = !busy && selectedSessions.value.isNotEmpty(),
                    content = CollectionScreenParts.getBatchDeleteConfirmLabel(),
                )
            },
            dismissButton = {
                TextButton(onClick = { batchDeleteDialog = false }, content = CollectionScreenParts.getBatchDeleteCancelLabel())
            },
        )
    }
}

/**
 * One collection card. A tap opens it (or toggles it while selecting), a long press selects it,
 * and the menu offers rename and delete. enabled is false while the view model is busy.
 */
@Composable
internal fun HomeCollectionCard(
    item: SessionSummary,
    created: String,
    enabled: Boolean,
    selectionMode: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onRename: () -> Unit,
    onDelete: () -> Unit,
) {
    // Each card has its own menu flag, so opening one card's menu does not open another.
    var menu by remember { mutableStateOf(false) }
    SelectableCard(enabled, selected, onClick, onLongClick, verticalPadding = 12.dp) {
        if (selectionMode) {
            // A null onCheckedChange leaves the box with no click handler of its own, so a tap
            // reaches the card's combinedClickable and goes through onClick.
            Checkbox(checked = selected, onCheckedChange = null, enabled = enabled)
        } else {
            CollectionScreenParts.getCollectionGlyph()()
        }
        Spacer(Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                item.name,
                style = MaterialTheme.typography.titleMedium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The duplicate part is added only when duplicates exist, e.g. 2 gives " · повторов:
            // 2" and 0 adds nothing.
            val duplicates = if (item.duplicateCount > 0) " · повторов: ${item.duplicateCount}" else ""
            Text(
                "$created · КМ: ${item.codeCount}$duplicates",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The per-card menu is hidden in selection mode, so rename and delete cannot be started
        // for a single card while a selection is being made.
        if (!selectionMode) {
            Box {
                IconButton(
                    onClick = { menu = true },
                    enabled = enabled,
                    modifier = Modifier.semantics { contentDescription = "Действия со сборкой" },
                    content = CollectionScreenParts.getSessionMenuGlyph(),
                )
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    DropdownMenuItem(
                        text = CollectionScreenParts.getRenameMenuLabel(),
                        onClick = {
                            menu = false
                            onRename()
                        },
                    )
                    DropdownMenuItem(
                        text = CollectionScreenParts.getDeleteSessionMenuLabel(),
                        onClick = {
                            menu = false
                            onDelete()
                        },
                    )
                }
            }
        }
    }
}

/**
 * The frame of a selectable list card: a tap and a long press act on it, it is tinted while
 * selected, and its content stands in one row.
 */
@Composable
internal fun SelectableCard(
    enabled: Boolean,
    selected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    verticalPadding: Dp,
    content: @Composable RowScope.() -> Unit,
) {
    // clip comes before combinedClickable, so the press ripple is cut to the card's rounded shape.
    TitaniumCard(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .combinedClickable(enabled = enabled, onClick = onClick, onLongClick = onLongClick),
        colors = CardDefaults.cardColors(
            containerColor = if (selected) TitaniumColors.Selection else TitaniumColors.Surface,
        ),
    ) {
        // The vertical padding is a parameter, so each caller sets the card's height; the start
        // and end insets are fixed.
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 12.dp, top = verticalPadding, bottom = verticalPadding, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}

/**
 * Flips one session in the selection, unless busy. Selection mode is on while anything is
 * selected.
 */
internal fun toggleSessionSelection(
    busy: State<Boolean>,
    selectSessions: MutableState<Boolean>,
    selectedSessions: MutableState<LongArray>,
    id: Long,
) {
    // A busy view model ignores the toggle, so the selection cannot change while a merge or delete
    // runs.
    if (busy.value) return
    val current = selectedSessions.value
    // Removing keeps the order of the rest, and adding appends at the end. An id is added only
    // when it is absent, so it cannot appear twice.
    val next = if (id in current) current.filter { it != id }.toLongArray() else current + id
    selectedSessions.value = next
    // Example: the selection is [4, 9]. Toggling 9 leaves [4] and the mode stays on; toggling 4
    // then leaves [] and the mode turns off.
    selectSessions.value = next.isNotEmpty()
}

/** Closes the rename dialog and forgets which session it was for. */
internal fun closeRename(renameDialog: MutableState<Boolean>, homeRenameId: MutableState<Long?>) {
    // Both states are reset together so a later rename does not start with the old session id.
    renameDialog.value = false
    homeRenameId.value = null
}

/** Home's list order for [sort]; on a tie the higher id comes first. */
private fun homeSortComparator(sort: HomeCollectionSort): Comparator<SessionSummary> = when (sort) {
    // Each base order is wrapped in the same tie-break, so collections that are equal on the base
    // key still get a fixed order.
    HomeCollectionSort.NEWEST -> ThenByIdDescending(CreatedAtDescending())
    HomeCollectionSort.NAME -> ThenByIdDescending(NameAscending())
    HomeCollectionSort.COUNT -> ThenByIdDescending(CodeCountDescending())
}

/** Icon for a collection action; Material icons where one fits, simple drawn shapes otherwise. */
@Composable
internal fun ActionGlyph(action: CollectionAction) {
    // The when has no else branch, so each CollectionAction value must get a branch here. Scan and
    // ImportPdf have no Material icon and are drawn below.
    val icon = when (action) {
        CollectionAction.Add -> Icons.Filled.Add
        CollectionAction.Sort -> Icons.AutoMirrored.Filled.List
        CollectionAction.Export -> Icons.AutoMirrored.Filled.ExitToApp
        CollectionAction.Share -> Icons.Filled.Share
        CollectionAction.Back -> Icons.AutoMirrored.Filled.ArrowBack
        CollectionAction.More -> Icons.Filled.MoreVert
        CollectionAction.Search -> Icons.Filled.Search
        CollectionAction.Forward -> Icons.AutoMirrored.Filled.ArrowForward
        CollectionAction.Delete -> Icons.Filled.Delete
        CollectionAction.Scan, CollectionAction.ImportPdf -> null
    }
    if (icon != null) {
        // No description, so the enclosing control provides it.
        Icon(icon, contentDescription = null)
        return
    }
    // The color is read from LocalContentColor before the Canvas, so the drawn shapes take the
    // color of the button they sit in, just as the Material icons do.
    val color = LocalContentColor.current
    Canvas(Modifier.size(24.dp)) {
        // The stroke is 2 dp in pixels; side is the smaller edge of the canvas, and pad keeps the
        // shapes 14 percent of it away from each edge.
        val stroke = 2.dp.toPx()
        val side = size.minDimension
        val pad = side * 0.14f
        if (action == CollectionAction.Scan) {
            // Four corner brackets of a viewfinder and a scan line across the middle.
            val arm = side * 0.26f
            // Each corner comes with a direction of ±1 on each axis that points inward, so both
            // arms of a bracket go toward the center. Example with side 100 px: pad is 14 and arm
            // 26, so the top-left bracket runs from (14,14) to (40,14) and to (14,40), and the
            // bottom-right one from (86,86) to (60,86) and to (86,60).
            listOf(
                Offset(pad, pad) to Offset(1f, 1f),
                Offset(side - pad, pad) to Offset(-1f, 1f),
                Offset(pad, side - pad) to Offset(1f, -1f),
                Offset(side - pad, side - pad) to Offset(-1f, -1f),
            ).forEach { (corner, dir) ->
                drawLine(color, corner, Offset(corner.x + dir.x * arm, corner.y), stroke, StrokeCap.Round)
                drawLine(color, corner, Offset(corner.x, corner.y + dir.y * arm), stroke, StrokeCap.Round)
            }
            // The scan line runs at half height from pad to side minus pad, so it meets the inner
            // ends of the brackets' edges.
            drawLine(color, Offset(pad, side / 2), Offset(side - pad, side / 2), stroke, StrokeCap.Round)
        } else {
            // A page with two text lines.
            drawRoundRect(
                color,
                topLeft = Offset(side * 0.22f, pad),
                size = Size(side * 0.56f, side - 2 * pad),
                cornerRadius = CornerRadius(stroke),
                style = Stroke(stroke),
            )
            // The page spans 22 to 78 percent of the width; the two text lines run from 34 to 66
            // percent, at 42 and 60 percent of the height.
            drawLine(color, Offset(side * 0.34f, side * 0.42f), Offset(side * 0.66f, side * 0.42f), stroke, StrokeCap.Round)
            drawLine(color, Offset(side * 0.34f, side * 0.6f), Offset(side * 0.66f, side * 0.6f), stroke, StrokeCap.Round)
        }
    }
}

/**
 * The Material settings icon with no description; the header's settings button sets its own
 * description through semantics.
 */
@Composable
internal fun SettingsGlyph() {
    Icon(Icons.Filled.Settings, contentDescription = null)
}

/** Two stacked cards: the mark of a collection. */
@Composable
internal fun CollectionGlyph(modifier: Modifier = Modifier) {
    // Read outside the Canvas, as in ActionGlyph, so the glyph takes the surrounding content
    // color.
    val color = LocalContentColor.current
    Canvas(modifier.size(24.dp)) {
        val stroke = 2.dp.toPx()
        val side = size.minDimension
        val radius = CornerRadius(side * 0.1f)
        // Both cards have the same size; the back one sits up and to the right and is drawn first.
        // Example with side 100 px: it spans x 22 to 88 and y 12 to 68.
        drawRoundRect(
            color,
            topLeft = Offset(side * 0.22f, side * 0.12f),
            size = Size(side * 0.66f, side * 0.56f),
            cornerRadius = radius,
            style = Stroke(stroke),
        )
        // The front card is shifted 10 percent left and 20 percent down, to x 12 to 78 and y 32 to
        // 88 at side 100. Both are outlines only, so the back card's edges show through where the
        // two overlap.
        drawRoundRect(
            color,
            topLeft = Offset(side * 0.12f, side * 0.32f),
            size = Size(side * 0.66f, side * 0.56f),
            cornerRadius = radius,
            style = Stroke(stroke),
        )
    }
}
