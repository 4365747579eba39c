package ru.welronia.markscanner

import androidx.compose.runtime.MutableState

/**
 * When selection mode is on, clears the revealed, dragging and offset state so no row stays swiped
 * open; otherwise it changes nothing.
 */
private suspend fun resetDragState(
    selectionMode: Boolean,
    revealed: MutableState<Boolean>,
    dragging: MutableState<Boolean>,
    dragOffset: MutableState<Float>
) {
    if (selectionMode) {
        revealed.value = false
        dragging.value = false
        dragOffset.value = 0f
    }
}
