package ru.welronia.markscanner

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Item content for a lazy list, called once per index, so items must cover every index the list is
 * given.
 */
class SessionItemContent(
    private val items: List<SessionSummary>,
    private val dateFormat: DateTimeFormatter,
    private val selectedSessionIds: LongArray,
    private val selectSessionsDelegate: MutableState<Boolean>,
    private val busyDelegate: State<Boolean>,
    private val selectedSessionsDelegate: MutableState<LongArray>,
    private val viewModel: ScannerViewModel,
    private val renamedTitleDelegate: MutableState<String>,
    private val homeRenameIdDelegate: MutableState<Long?>,
    private val renameDialogDelegate: MutableState<Boolean>,
    private val homeDeleteIdDelegate: MutableState<Long?>,
) {
    
    @Composable
    operator fun invoke(it: LazyItemScope, index: Int) {
        val item = items[index]
        // createdAt is epoch milliseconds, shown in the device's current time zone.
        val created = dateFormat.format(Instant.ofEpochMilli(item.createdAt).atZone(ZoneId.systemDefault()))
        // True only while no background work is running; the card uses it to enable interaction.
        val selecting = !busyDelegate.value
        val isSelectingSessions = selectSessionsDelegate.value
        // Selection comes from the list given at construction, not from selectedSessionsDelegate,
        // so it only changes when this object is rebuilt.
        val selected = selectedSessionIds.contains(item.id)
        
        // Keying on item gives a changed session fresh handlers rather than ones holding the old
        // summary.
        val onClickAction = remember(selectSessionsDelegate, busyDelegate, selectedSessionsDelegate, item, viewModel) {
            ScannerSessionClick(item, viewModel, selectSessionsDelegate, busyDelegate, selectedSessionsDelegate)
        }
        val onLongClickAction = remember(busyDelegate, selectSessionsDelegate, selectedSessionsDelegate, item) {
            ScannerSessionToggle(item, busyDelegate, selectSessionsDelegate, selectedSessionsDelegate)
        }
        val onRenameAction = remember(renamedTitleDelegate, item, homeRenameIdDelegate, renameDialogDelegate) {
            RenameSessionAction(item, renamedTitleDelegate, homeRenameIdDelegate, renameDialogDelegate)
        }
        val onDeleteAction = remember(homeDeleteIdDelegate, item) { DeleteSessionAction(item, homeDeleteIdDelegate) }
        HomeCollectionCard(
            item, created, selecting, isSelectingSessions, selected, onClickAction, onLongClickAction, onRenameAction, onDeleteAction
        )
    }
}
