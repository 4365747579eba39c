package ru.welronia.markscanner

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Begins a drag by seeding the live drag offset from the currently displayed offset.
 */
private suspend fun dragStartUpdate(
    offset: State<Float>,
    dragOffset: MutableState<Float>,
    dragging: MutableState<Boolean>
) {
    dragOffset.value = offset.value
    dragging.value = true
}
