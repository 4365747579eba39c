/*
 * Callback that stores the given session's id in homeDeleteId and deletes nothing itself.
 */
package ru.welronia.markscanner

import androidx.compose.runtime.MutableState

internal class DeleteSessionAction(
    private val item: SessionSummary,
    private val homeDeleteId: MutableState<Long?>
) : () -> Unit {
    override fun invoke() {
        homeDeleteId.value = item.id
    }
}
