package ru.welronia.markscanner

import androidx.compose.runtime.MutableState

/**
 * Finishes a drag by deciding whether the row stays open, then clears the dragging flag.
 */
private suspend fun dragEndUpdate(
    revealWidth: Float,
    dragOffset: MutableState<Float>,
    revealed: MutableState<Boolean>,
    dragging: MutableState<Boolean>
) {
    // With revealWidth 120, an offset of -61 reveals the row and -60 does not.
    revealed.value = dragOffset.value < -revealWidth / 2f
    dragging.value = false
}
