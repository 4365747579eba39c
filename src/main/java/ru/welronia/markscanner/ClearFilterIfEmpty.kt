/*
 * Falls back to the ALL code filter when a narrower filter currently matches no codes.
 */
package ru.welronia.markscanner

import androidx.compose.runtime.State

internal suspend fun clearFilterIfEmpty(
    filteredCount: Long,
    viewModel: ScannerViewModel,
    activeFilter: State<CollectionCodeFilter>
) {
    // A zero count while ALL is already active changes nothing, so the filter is not set again.
    if (activeFilter.value != CollectionCodeFilter.ALL && filteredCount == 0L) {
        viewModel.setCodeFilter(CollectionCodeFilter.ALL)
    }
}
