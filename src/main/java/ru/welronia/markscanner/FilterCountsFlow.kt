package ru.welronia.markscanner

import kotlinx.coroutines.flow.emitAll

suspend fun kotlinx.coroutines.flow.FlowCollector<CollectionFilterCounts>.collectFilterCounts(pair: Pair<Long, String>, model: ScannerViewModel) {
    val (sessionId, query) = pair
    emitAll(
        if (sessionId == 0L) {
            // Session id 0 emits default counts once instead of observing the database.
            kotlinx.coroutines.flow.flowOf(CollectionFilterCounts())
        } else {
            model.chzDao.observeFilterCounts(sessionId, query)
        }
    )
}
