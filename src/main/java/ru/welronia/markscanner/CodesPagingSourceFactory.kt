/*
 * Supplies Paging with a session's code rows, each call building a new source from the view
 * model's dao with a fixed query and filter.
 */
package ru.welronia.markscanner

import androidx.paging.PagingSource

internal class CodesPagingSourceFactory(
    private val viewModel: ScannerViewModel,
    private val sessionId: Long,
    private val query: String,
    private val filter: CollectionCodeFilter,
) : () -> PagingSource<Int, CollectionCodeRow> {
    /**
     * Paging calls this again after a source is invalidated, so each call must return a new
     * source.
     */
    override fun invoke(): PagingSource<Int, CollectionCodeRow> =
        viewModel.dao.pagedCodes(sessionId, query, filter.value)
}
