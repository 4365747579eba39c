/*
 * Callback that toggles this session's id in the selection whatever the current mode, using the
 * same helper as the row click handler.
 */
package ru.welronia.markscanner

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Holds state references rather than their values, so each call reads the latest busy and
 * selection state.
 */
internal class ScannerSessionToggle(
    private val item: SessionSummary,
    private val busy: State<Boolean>,
    private val selectSessions: MutableState<Boolean>,
    private val selectedSessions: MutableState<LongArray>
) : () -> Unit {
    override operator fun invoke() {
        toggleSessionSelection(busy, selectSessions, selectedSessions, item.id)
    }
}
