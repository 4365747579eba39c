/*
 * Callback that starts renaming one session: it fills renamedTitle with the current name, stores
 * its id, then raises the dialog flag.
 */
package ru.welronia.markscanner

import androidx.compose.runtime.MutableState

internal class RenameSessionAction(
    private val item: SessionSummary,
    private val renamedTitle: MutableState<String>,
    private val homeRenameId: MutableState<Long?>,
    private val renameDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        renamedTitle.value = item.name
        homeRenameId.value = item.id
        renameDialog.value = true
    }
}
