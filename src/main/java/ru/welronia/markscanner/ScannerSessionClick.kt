/*
 * Click handler for a session row: in selection mode it toggles the row's id in the selection,
 * otherwise it opens that session.
 */
package ru.welronia.markscanner

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Implements () -> Unit, so an instance can be passed wherever a plain click lambda is expected.
 */
internal class ScannerSessionClick(
    private val item: SessionSummary,
    private val viewModel: ScannerViewModel,
    private val selectSessions: MutableState<Boolean>,
    private val busy: State<Boolean>,
    private val selectedSessions: MutableState<LongArray>
) : () -> Unit {
    override operator fun invoke() {
        if (selectSessions.value) {
            toggleSessionSelection(busy, selectSessions, selectedSessions, item.id)
        } else {
            viewModel.openSession(item.id)
        }
    }
}
