package ru.welronia.markscanner

import kotlinx.coroutines.flow.emitAll

internal suspend fun kotlinx.coroutines.flow.FlowCollector<androidx.paging.PagingData<CollectionCodeRow>>.collectCodeList(request: ScannerViewModel.CodeListRequest, model: ScannerViewModel) {
    val (sessionId, query, filter) = request
    emitAll(
        if (sessionId == 0L) {
            // Session id 0 gets one empty paging result and no database query.
            kotlinx.coroutines.flow.flowOf(androidx.paging.PagingData.empty())
        } else {
            // With 100-item pages and maxSize 500, at most five pages stay loaded; placeholders
            // stand in for the rest.
            androidx.paging.Pager(
                config = androidx.paging.PagingConfig(
                    pageSize = 100,
                    prefetchDistance = 30,
                    enablePlaceholders = true,
                    initialLoadSize = 100,
                    maxSize = 500
                ),
                pagingSourceFactory = CodesPagingSourceFactory(
                    viewModel = model,
                    id = sessionId,
                    query = query,
                    filter = filter
                )
            ).flow
        }
    )
}
