package ru.welronia.markscanner

import androidx.compose.foundation.lazy.LazyListState

/**
 * Snaps the code list back to index zero immediately, without animating.
 */
private suspend fun scrollCodeListToTopAgain(
    codeListState: LazyListState
) {
    codeListState.scrollToItem(0)
}
