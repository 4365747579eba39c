/*
 * Deletes a selection's codes within its session and returns the number of rows removed. It first
 * pages through ids bounded by allBeforeId and the query, skipping excluded ones, then deletes the
 * included ids in batches of 500.
 */
package ru.welronia.markscanner

internal suspend fun ScannerViewModel.deleteSelectionRows(
    selection: CodeSelection
): Long {
    var deleted = 0L
    selection.allBeforeId?.let { allBeforeId ->
        var afterId = 0L
        while (true) {
            val page = dao.selectionIdPage(
                selection.sessionId,
                afterId,
                allBeforeId,
                selection.query
            )
            if (page.isEmpty()) break
            val deletableIds = page.filter { it !in selection.excludedIds }
            if (deletableIds.isNotEmpty()) {
                deleted += dao.deleteCodes(selection.sessionId, deletableIds)
            }
            // The next page is requested after this page's last id; the loop ends on the first
            // empty page.
            afterId = page.last()
        }
    }
    selection.includedIds.toList().chunked(500).forEach { ids ->
        deleted += dao.deleteCodes(selection.sessionId, ids)
    }
    return deleted
}
