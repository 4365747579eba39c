package ru.welronia.markscanner

import androidx.compose.foundation.lazy.LazyListState

/**
 * Jumps the code list to its first item without animation.
 */
internal suspend fun scrollCodeListToTop(
    codeListState: LazyListState
) {
    codeListState.scrollToItem(0)
}
