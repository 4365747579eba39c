/*
 * Builds a CodeSelection for a select-all action: the ALL filter is kept as an upper id bound plus
 * query with a counted size, and other filters as an explicit id set.
 */
package ru.welronia.markscanner

internal suspend fun ScannerViewModel.selectCodes(action: ScannerViewModel.Action.SelectAll): CodeSelection {
    return if (action.filter == CollectionCodeFilter.ALL) {
        // The bound limits the selection to codes up to this id, and the count uses the same bound
        // and query, so both describe one set.
        val upperBound = dao.lastCodeId(action.sessionId)
        CodeSelection(
            sessionId = action.sessionId,
            allBeforeId = upperBound,
            query = action.query,
            allCount = dao.selectionCount(action.sessionId, upperBound, action.query),
        )
    } else {
        // Other filters load every matching id, and toSet drops any repeats.
        CodeSelection(
            sessionId = action.sessionId,
            includedIds = dao.filteredCodeIds(action.sessionId, action.query, action.filter.value).toSet(),
        )
    }
}
