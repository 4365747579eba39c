/*
 * Builds the paged code list for a session, query and filter, or emits one empty page when session
 * id is zero.
 */
package ru.welronia.markscanner

import androidx.paging.Pager
import androidx.paging.PagingConfig
import androidx.paging.PagingData
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

internal suspend fun FlowCollector<PagingData<CollectionCodeRow>>.collectCodeList(request: ScannerViewModel.CodeListRequest, model: ScannerViewModel) {
    val (sessionId, query, filter) = request
    emitAll(
        if (sessionId == 0L) {
            flowOf(PagingData.empty())
        } else {
            // Pages of 100 are loaded, with unloaded rows held as placeholders; the next page is
            // fetched within 30 items of an edge, and at most 500 items stay in memory.
            Pager(
                config = PagingConfig(
                    pageSize = 100,
                    prefetchDistance = 30,
                    enablePlaceholders = true,
                    initialLoadSize = 100,
                    maxSize = 500
                ),
                pagingSourceFactory = CodesPagingSourceFactory(
                    viewModel = model,
                    sessionId = sessionId,
                    query = query,
                    filter = filter
                )
            ).flow
        }
    )
}
