/*
 * Renders one row of a lazy list of scan sessions as a HomeCollectionCard. invoke looks up the
 * summary by index and formats its creation time in the device's zone. It then builds click,
 * long-click, rename and delete actions that share the screen's mutable state holders. Each action
 * is remembered, so it is reused across recompositions until one of its keys changes.
 */
package ru.welronia.markscanner

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

class SessionItemContent(
    private val items: List<SessionSummary>,
    private val dateFormat: DateTimeFormatter,
    private val selectedSessionIds: LongArray,
    private val selectSessions: MutableState<Boolean>,
    private val busy: State<Boolean>,
    private val selectedSessions: MutableState<LongArray>,
    private val viewModel: ScannerViewModel,
    private val renamedTitle: MutableState<String>,
    private val homeRenameId: MutableState<Long?>,
    private val renameDialog: MutableState<Boolean>,
    private val homeDeleteId: MutableState<Long?>,
) {
    
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val item = items[index]
        // createdAt is read as epoch milliseconds, so 0 is shown as the 1970 epoch instant in the
        // system zone.
        val created = dateFormat.format(Instant.ofEpochMilli(item.createdAt).atZone(ZoneId.systemDefault()))
        val enabled = !busy.value
        val selectionMode = selectSessions.value
        // Selection comes from the list given at construction, not from selectedSessions,
        // so it only changes when this object is rebuilt.
        val selected = selectedSessionIds.contains(item.id)
        
        // The keys are the state holders themselves, not their values, so a change of value keeps
        // the same action object.
        val onClickAction = remember(selectSessions, busy, selectedSessions, item, viewModel) {
            ScannerSessionClick(item, viewModel, selectSessions, busy, selectedSessions)
        }
        val onLongClickAction = remember(busy, selectSessions, selectedSessions, item) {
            ScannerSessionToggle(item, busy, selectSessions, selectedSessions)
        }
        val onRenameAction = remember(renamedTitle, item, homeRenameId, renameDialog) {
            RenameSessionAction(item, renamedTitle, homeRenameId, renameDialog)
        }
        val onDeleteAction = remember(homeDeleteId, item) { DeleteSessionAction(item, homeDeleteId) }
        HomeCollectionCard(
            item, created, enabled, selectionMode, selected, onClickAction, onLongClickAction, onRenameAction, onDeleteAction
        )
    }
}
