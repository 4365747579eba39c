/*
 * Adapts closeRename into a no-argument callback bound to the rename-dialog flag and the pending
 * rename id.
 */
package ru.welronia.markscanner

import androidx.compose.runtime.MutableState

internal class CloseRenameAction(
    private val renameDialog: MutableState<Boolean>,
    private val homeRenameId: MutableState<Long?>
) : () -> Unit {
    override fun invoke() {
        closeRename(renameDialog, homeRenameId)
    }
}
